/*
 * Runs each BotOperations call against a local BotApiServer started once for the class and checks
 * the Telegram objects that come back. The start hook binds the server to a free port, sets
 * telegram.baseUrl to it and has user 1001 write once, which creates the chat the send tests use,
 * since the server rejects sends to chats where no user has written. Send tests go through sent,
 * which unwraps the Message and checks its chat. The getUpdates tests go through updates, which
 * unwraps the list of Vars. All tests share the one server and its update queue, so an offset used
 * in one test drops older updates for the others.
 */
package briletix.framework.telegram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import cronapi.Var;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.media.InputMediaPhoto;
import org.telegram.telegrambots.meta.api.objects.payments.LabeledPrice;
import org.telegram.telegrambots.meta.exceptions.TelegramApiRequestException;
import org.telegram.telegrambots.meta.exceptions.TelegramApiValidationException;

import telegram.BotApiServer;

class BotOperationsTest {

	/**
	 * Matches the token the server is built with; chatId matches the user who writes in start,
	 * whose private chat id equals the user id.
	 */
	private static final Var botToken = Var.valueOf("123:ABC");
	private static final Var chatId = Var.valueOf(1001L);
	private static BotApiServer server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort; the empty consumer
		// discards the messages the bot sends.
		server = new BotApiServer(0, "123:ABC", message -> {});
		System.setProperty("telegram.baseUrl", "http://localhost:" + server.getPort() + "/bot");
		// Without this message chat 1001 is unknown to the server, and every send test would fail
		// with 400 chat not found.
		server.userSays(1001, "Ann", "hi");
	}

	/**
	 * Every send result should wrap a Message addressed to chat 1001; this check runs for each
	 * send test before its own assertion.
	 */
	private static Message sent(Var result) {
		var message = (Message) result.getObject();
		assertEquals(1001L, message.getChatId());
		return message;
	}

	/**
	 * getUpdates gives a Var holding a list whose items are Vars, each holding an Update, so both
	 * layers are unwrapped here.
	 */
	private static List<Update> updates(Var botToken, int limit, int offset, Var allowedUpdates) throws Exception {
		var updates = (List<?>) BotOperations.getUpdates(botToken, Var.valueOf(limit), Var.valueOf(offset), allowedUpdates).getObject();
		return updates.stream().map(update -> (Update) ((Var) update).getObject()).collect(Collectors.toList());
	}

	@Test
	void getUpdatesReturnsMessagesAndMovesWithOffsetAndLimit() throws Exception {
		server.userSays(2002, "Bob", "one");
		server.userSays(2002, "Bob", "two");
		var all = updates(botToken, 100, 0, Var.valueOf(List.of("message")));
		// Earlier updates, such as the greeting from start, may still be queued, so "one" is found
		// from the end: the last two updates are the two just added.
		var one = all.get(all.size() - 2);
		assertEquals("one", one.getMessage().getText());
		assertEquals(2002L, one.getMessage().getChatId());
		// An offset equal to the id of "one" drops every older update from the server's queue, and
		// limit 1 keeps "two" out of the answer.
		assertEquals(List.of(one), updates(botToken, 1, one.getUpdateId(), Var.valueOf(null)));
		// Offset id + 1 confirms "one" as well, which leaves only "two".
		var two = updates(botToken, 100, one.getUpdateId() + 1, Var.valueOf(null));
		assertEquals(List.of("two"), two.stream().map(update -> update.getMessage().getText()).collect(Collectors.toList()));
	}

	@Test
	void refusalsReachTheCaller() throws Exception {
		var wrongToken = Var.valueOf("123:WRONG");
		// A wrong token makes the server answer 401, yet getUpdates yields an empty list rather
		// than throwing, unlike sendMessage below.
		assertEquals(List.of(), updates(wrongToken, 100, 0, Var.valueOf(null)));
		assertEquals(401, assertThrows(TelegramApiRequestException.class, () -> BotOperations.sendMessage(wrongToken, chatId, Var.valueOf("hi"))).getErrorCode());
		// Chat 9999 never wrote to the bot, so the server answers 400 chat not found.
		assertEquals(400, assertThrows(TelegramApiRequestException.class, () -> BotOperations.sendMessage(botToken, Var.valueOf(9999), Var.valueOf("hi"))).getErrorCode());
		// The server would accept empty text, so this exception has to come from validation in the
		// client before any request is sent.
		assertThrows(TelegramApiValidationException.class, () -> BotOperations.sendMessage(botToken, chatId, Var.valueOf("")));
	}

	@Test
	void sendMessage() throws Exception {
		assertEquals("hello", sent(BotOperations.sendMessage(botToken, chatId, Var.valueOf("hello"))).getText());
		// The cast holds only on JVMs whose operating system bean is the Unix one; elsewhere this
		// test fails with ClassCastException.
		var system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		var open = system.getOpenFileDescriptorCount();
		for (var i = 0; i < 20; i++) {
			BotOperations.sendMessage(botToken, chatId, Var.valueOf("again"));
		}
		// Twenty more sends may add at most nine descriptors, so connections have to be closed or
		// reused rather than left open for each request.
		assertTrue(system.getOpenFileDescriptorCount() < open + 10, "each send leaves its connection open");
	}

	@Test
	void sendAnimation() throws Exception {
		assertEquals("a1", sent(BotOperations.sendAnimation(botToken, chatId, Var.valueOf("a1"))).getAnimation().getFileId());
	}

	@Test
	void sendAudio() throws Exception {
		assertEquals("a2", sent(BotOperations.sendAudio(botToken, chatId, Var.valueOf("a2"))).getAudio().getFileId());
	}

	@Test
	void sendChatAction() throws Exception {
		// The server answers sendChatAction with true, not a Message, so the raw object is checked
		// instead of going through sent.
		assertEquals(true, BotOperations.sendChatAction(botToken, chatId, Var.valueOf("typing")).getObject());
	}

	@Test
	void sendContact() throws Exception {
		var contact = sent(BotOperations.sendContact(botToken, chatId, Var.valueOf("+100"), Var.valueOf("Cid"))).getContact();
		assertEquals("+100 Cid", contact.getPhoneNumber() + " " + contact.getFirstName());
	}

	@Test
	void sendDice() throws Exception {
		// The server picks the value at random from 1 to 6, so only the range can be checked.
		var value = sent(BotOperations.sendDice(botToken, chatId)).getDice().getValue();
		assertTrue(value >= 1 && value <= 6);
	}

	@Test
	void sendGame() throws Exception {
		assertEquals("chess", sent(BotOperations.sendGame(botToken, chatId, Var.valueOf("chess"))).getGame().getTitle());
	}

	@Test
	void sendInvoice() throws Exception {
		var prices = List.of(new LabeledPrice("Book", 500), new LabeledPrice("Post", 150));
		var invoice = sent(BotOperations.sendInvoice(botToken, chatId, Var.valueOf("Order"), Var.valueOf("One book"), Var.valueOf("p1"), Var.valueOf("provider"),
				Var.valueOf("start"), Var.valueOf("EUR"), Var.valueOf(prices))).getInvoice();
		// The server sums the price amounts, 500 + 150 = 650, and ignores the payload and provider
		// token, so only these five fields are compared.
		assertEquals("Order One book start EUR 650", String.join(" ", invoice.getTitle(), invoice.getDescription(), invoice.getStartParameter(), invoice.getCurrency(), "" + invoice.getTotalAmount()));
	}

	@Test
	void sendLocation() throws Exception {
		// Latitude is passed as a number and longitude as text; both have to arrive as the doubles
		// 52.5 and 13.4.
		var location = sent(BotOperations.sendLocation(botToken, chatId, Var.valueOf(52.5), Var.valueOf("13.4"))).getLocation();
		assertEquals(List.of(52.5, 13.4), List.of(location.getLatitude(), location.getLongitude()));
	}

	@Test
	void sendMediaGroup() throws Exception {
		var medias = List.of(new InputMediaPhoto("p1"), new InputMediaPhoto("p2"));
		// The result list holds Messages directly, not Vars as getUpdates does, one for each media
		// in order.
		var messages = (List<?>) BotOperations.sendMediaGroup(botToken, chatId, Var.valueOf(medias)).getObject();
		var first = (Message) messages.get(0);
		var second = (Message) messages.get(1);
		assertEquals(List.of("p1", "p2"), List.of(first.getPhoto().get(0).getFileId(), second.getPhoto().get(0).getFileId()));
		// The server gives every message of one call the same group id, so equal ids show that
		// both came from one request.
		assertEquals(first.getMediaGroupId(), second.getMediaGroupId());
	}

	@Test
	void sendPhoto() throws Exception {
		assertEquals("p3", sent(BotOperations.sendPhoto(botToken, chatId, Var.valueOf("p3"))).getPhoto().get(0).getFileId());
	}

	@Test
	void sendSticker() throws Exception {
		assertEquals("s1", sent(BotOperations.sendSticker(botToken, chatId, Var.valueOf("s1"))).getSticker().getFileId());
	}

	@Test
	void sendVenue() throws Exception {
		var venue = sent(BotOperations.sendVenue(botToken, chatId, Var.valueOf(1.5), Var.valueOf(2.5), Var.valueOf("Hall"), Var.valueOf("Main St"))).getVenue();
		assertEquals("Hall Main St 1.5 2.5", String.join(" ", venue.getTitle(), venue.getAddress(), "" + venue.getLocation().getLatitude(), "" + venue.getLocation().getLongitude()));
	}

	@Test
	void sendVideo() throws Exception {
		assertEquals("v1", sent(BotOperations.sendVideo(botToken, chatId, Var.valueOf("v1"))).getVideo().getFileId());
	}

	@Test
	void sendVideoNote() throws Exception {
		assertEquals("v2", sent(BotOperations.sendVideoNote(botToken, chatId, Var.valueOf("v2"))).getVideoNote().getFileId());
	}

	@Test
	void sendVoice() throws Exception {
		assertEquals("v3", sent(BotOperations.sendVoice(botToken, chatId, Var.valueOf("v3"))).getVoice().getFileId());
	}
}
