// The example: does the host's part for an echo bot, which answers each text message with the same
// text. Argument: the bot's token; -Dtelegram.baseUrl points it at the Bot API (the stand-in here).
package briletix.framework.telegram;

import cronapi.Var;

import java.util.List;

import org.telegram.telegrambots.meta.api.objects.Update;

public final class EchoBot {

	public static void main(String[] args) throws Exception {
		var botToken = Var.valueOf(args[0]);
		var offset = 0;
		while (true) {
			for (var item : (List<?>) BotOperations.getUpdates(botToken, Var.valueOf(100), Var.valueOf(offset), Var.valueOf(null)).getObject()) {
				var update = (Update) ((Var) item).getObject();
				// Passing the id + 1 on the next call makes the server drop this update, so it is
				// echoed only once. Updates that are not text move the offset too.
				offset = update.getUpdateId() + 1;
				if (update.hasMessage() && update.getMessage().hasText()) {
					BotOperations.sendMessage(botToken, Var.valueOf(update.getMessage().getChatId()), Var.valueOf(update.getMessage().getText()));
				}
			}
		}
	}
}
