/*
 * Wraps the Telegram Bot API as static Var-in, Var-out operations. getUpdates polls for updates
 * over a shared Apache HTTP client and does its own request building and error handling. Every
 * send method instead goes through a per-token DefaultAbsSender from createSender and returns the
 * library's result wrapped in a Var. The shared state is all static: the polling client, the
 * sender cache keyed by token, and the base URL read once from the telegram.baseUrl system
 * property. No call order is required, because a sender is built lazily the first time its token
 * sends anything.
 */
package briletix.framework.telegram;

import com.fasterxml.jackson.databind.ObjectMapper;

import cronapi.CronapiMetaData;
import cronapi.Var;

import java.io.InvalidObjectException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.telegram.telegrambots.bots.DefaultAbsSender;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.facilities.TelegramHttpClientBuilder;
import org.telegram.telegrambots.meta.api.methods.send.SendAnimation;
import org.telegram.telegrambots.meta.api.methods.send.SendAudio;
import org.telegram.telegrambots.meta.api.methods.send.SendChatAction;
import org.telegram.telegrambots.meta.api.methods.send.SendContact;
import org.telegram.telegrambots.meta.api.methods.send.SendDice;
import org.telegram.telegrambots.meta.api.methods.send.SendGame;
import org.telegram.telegrambots.meta.api.methods.send.SendInvoice;
import org.telegram.telegrambots.meta.api.methods.send.SendLocation;
import org.telegram.telegrambots.meta.api.methods.send.SendMediaGroup;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.methods.send.SendSticker;
import org.telegram.telegrambots.meta.api.methods.send.SendVenue;
import org.telegram.telegrambots.meta.api.methods.send.SendVideo;
import org.telegram.telegrambots.meta.api.methods.send.SendVideoNote;
import org.telegram.telegrambots.meta.api.methods.send.SendVoice;
import org.telegram.telegrambots.meta.api.methods.updates.GetUpdates;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Message;
import org.telegram.telegrambots.meta.exceptions.TelegramApiRequestException;

@CronapiMetaData
public final class BotOperations {

	private static final Logger log = LoggerFactory.getLogger(BotOperations.class);
	/**
	 * Used only to serialize the GetUpdates request into the JSON body; responses are parsed by
	 * the request's own deserializeResponse instead.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Built from default options and used only by getUpdates, which supplies the full URL itself
	 * from baseUrl.
	 */
	private static final CloseableHttpClient httpClient = TelegramHttpClientBuilder.build(new DefaultBotOptions());
	/**
	 * Monitor used only for the timed 500 ms pause after a server error in getUpdates; it guards
	 * no data.
	 */
	private static final Object lock = new Object();
	/**
	 * Read once at class load, and the token is appended directly to it, so the value must end
	 * right where the token belongs, as the default does with its trailing bot.
	 */
	private static final String baseUrl = System.getProperty("telegram.baseUrl", "https://api.telegram.org/bot");
	/**
	 * Concurrent so that computeIfAbsent builds at most one sender per token when several threads
	 * send at once; entries are never removed.
	 */
	private static final Map<String, DefaultAbsSender> senders = new ConcurrentHashMap<>();
	
	/**
	 * Each bot token gets one sender, with its own HTTP client, built on its first send and kept
	 * for later sends, so sends share no connection pool with getUpdates or with other bots.
	 */
	private static DefaultAbsSender createSender(String botToken) {
		// A fresh options object is built on every call but is only used when the token has no
		// cached sender yet.
		var options = new DefaultBotOptions();
		options.setBaseUrl(baseUrl);
		// The lambda's key and the captured botToken are the same string, so the anonymous sender
		// reports the token it was cached under.
		return senders.computeIfAbsent(botToken, token -> new DefaultAbsSender(options) {
			@Override
			public String getBotToken() {
				return botToken;
			}
		});
	}

	@CronapiMetaData
	public static Var getUpdates(Var botToken, Var limit, Var offset, Var allowedUpdates) throws Exception {
		// timeout(50) asks Telegram to long-poll for up to 50 seconds, so a call can block that
		// long when no updates arrive; limit and offset must convert to int.
		var request = GetUpdates.builder().limit(limit.getObjectAsInt()).timeout(50).offset(offset.getObjectAsInt()).build();
		// Comparing with Boolean.FALSE sets the filter only when allowedUpdates holds a value;
		// otherwise the request carries no allowed-updates list.
		if(Boolean.FALSE.equals(allowedUpdates.isNull())) {
			request.setAllowedUpdates(allowedUpdates.getObjectAsList());
		}
		// The default base URL ending in bot, followed by the token and /getupdates, gives the
		// method path; a baseUrl without that suffix would produce a wrong path.
		var url = baseUrl + botToken.getObjectAsString() + "/" + "getupdates";
		var httpPost = new HttpPost(url);
		httpPost.addHeader("charset", "UTF-8");
		httpPost.setEntity(new StringEntity(objectMapper.writeValueAsString(request), ContentType.APPLICATION_JSON));
		// The static client is shared by every call and thread, each with its own context; the response is
		// closed by try-with-resources so its pooled connection is released even when
		// deserializing fails.
		try (var response = httpClient.execute(httpPost, HttpClientContext.create())) {
			var responseContent = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			var statusCode = response.getStatusLine().getStatusCode();
			// A 5xx answer is logged and followed by a 500 ms wait so a polling loop does not
			// retry a failing server at once; control then falls through to the empty-list return.
			if (statusCode >= 500) {
				log.warn(responseContent);
				synchronized (lock) {
					lock.wait(500);
				}
			} else {
				try {
					// Each Update becomes its own Var, so the result is a list Var of update Vars.
					var updates = request.deserializeResponse(responseContent)
							.stream()
							.map(Var::valueOf)
							.collect(Collectors.toList());
					return Var.valueOf(updates);
				} catch (JSONException e) {
					// A malformed body is only logged and the method still returns an empty list,
					// so callers cannot tell a parse error from a poll with no updates.
					log.error("Error deserializing update: " + responseContent, e);
				}
			}
		} catch (SocketException | InvalidObjectException | TelegramApiRequestException e) {
			// Network and API request failures are logged and swallowed, so the caller sees no
			// updates and can poll again with the same offset.
			log.error(e.getLocalizedMessage(), e);
		} catch (SocketTimeoutException e) {
			// A socket timeout is logged at info level only, and like the other caught failures it
			// ends in the empty-list result.
			log.info(e.getLocalizedMessage(), e);
		} catch (InterruptedException e) {
			// Restore the interrupted status
			log.info(e.getLocalizedMessage(), e);
			Thread.currentThread().interrupt();
		} catch (InternalError e) {
			// Only an InternalError wrapping an InvocationTargetException is unwrapped and logged
			// with the inner cause; any other InternalError is rethrown to the caller.
			if (e.getCause() instanceof InvocationTargetException) {
				Throwable t = e.getCause().getCause();
				log.error(t.getLocalizedMessage(), t);
			} else {
				throw e;
			}
		}

		// Reached after a 5xx pause, a parse error or any swallowed exception; a successful poll
		// returns earlier.
		return Var.valueOf(Collections.emptyList());
	}

	@CronapiMetaData
	public static Var sendMessage(Var botToken, Var chatId, Var text) throws Exception {
		// Every send method follows this pattern: get or build the token's cached sender, build
		// the API method from the Var arguments, execute it synchronously and wrap the result;
		// unlike getUpdates, any failure from execute propagates to the caller.
		var sender = createSender(botToken.getObjectAsString());
		var method = SendMessage.builder().chatId(chatId.getObjectAsString()).text(text.getObjectAsString()).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendAnimation(Var botToken, Var chatId, Var animation) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		// The string is wrapped in an InputFile by reference, so it must be a file id or URL
		// Telegram can fetch rather than a local path; the other media sends below work the same
		// way.
		var method = SendAnimation.builder().chatId(chatId.getObjectAsString()).animation(new InputFile(animation.getObjectAsString())).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendAudio(Var botToken, Var chatId, Var audio) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendAudio.builder().chatId(chatId.getObjectAsString()).audio(new InputFile(audio.getObjectAsString())).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendChatAction(Var botToken, Var chatId, Var action) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendChatAction.builder().chatId(chatId.getObjectAsString()).action(action.getObjectAsString()).build();
		// For a chat action the executed method returns a Boolean rather than a Message, so the
		// Var wraps that flag.
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendContact(Var botToken, Var chatId, Var phoneNumber, Var firstName) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendContact.builder().chatId(chatId.getObjectAsString()).phoneNumber(phoneNumber.getObjectAsString()).firstName(firstName.getObjectAsString()).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendDice(Var botToken, Var chatId) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendDice.builder().chatId(chatId.getObjectAsString()).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendGame(Var botToken, Var chatId, Var gameShortName) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendGame.builder().chatId(chatId.getObjectAsString()).gameShortName(gameShortName.getObjectAsString()).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendInvoice(Var botToken, Var chatId, Var title, Var description, Var payload, Var providerToken, Var startParameter, Var currency, Var prices) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		// prices is passed as the Var's list unchanged, so its elements must already be the
		// library's price objects; no conversion happens here.
		var method = SendInvoice.builder().chatId(chatId.getObjectAsString())
				.title(title.getObjectAsString())
				.description(description.getObjectAsString())
				.payload(payload.getObjectAsString())
				.providerToken(providerToken.getObjectAsString())
				.startParameter(startParameter.getObjectAsString())
				.currency(currency.getObjectAsString())
				.prices(prices.getObjectAsList()).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendLocation(Var botToken, Var chatId, Var latitude, Var longitude) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		// Latitude and longitude are converted to double here, while the chat id stays a string.
		var method = SendLocation.builder().chatId(chatId.getObjectAsString()).latitude(latitude.getObjectAsDouble()).longitude(longitude.getObjectAsDouble()).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}
	@CronapiMetaData
	public static Var sendMediaGroup(Var botToken, Var chatId, Var medias) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		// medias is passed as the Var's list unchanged, and execute returns a list of messages, so
		// this Var wraps a list rather than a single message.
		var method = SendMediaGroup.builder().chatId(chatId.getObjectAsString()).medias(medias.getObjectAsList()).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendPhoto(Var botToken, Var chatId, Var photo) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendPhoto.builder().chatId(chatId.getObjectAsString()).photo(new InputFile(photo.getObjectAsString())).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendSticker(Var botToken, Var chatId, Var sticker) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendSticker.builder().chatId(chatId.getObjectAsString()).sticker(new InputFile(sticker.getObjectAsString())).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendVenue(Var botToken, Var chatId, Var latitude, Var longitude, Var title, Var address) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		// Coordinates are handled as in sendLocation, plus the title and address strings that a
		// venue carries.
		var method = SendVenue.builder().chatId(chatId.getObjectAsString()).latitude(latitude.getObjectAsDouble()).longitude(longitude.getObjectAsDouble())
				.title(title.getObjectAsString())
				.address(address.getObjectAsString()).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendVideo(Var botToken, Var chatId, Var video) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendVideo.builder().chatId(chatId.getObjectAsString()).video(new InputFile(video.getObjectAsString())).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendVideoNote(Var botToken, Var chatId, Var videoNote) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		var method = SendVideoNote.builder().chatId(chatId.getObjectAsString()).videoNote(new InputFile(videoNote.getObjectAsString())).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}

	@CronapiMetaData
	public static Var sendVoice(Var botToken, Var chatId, Var voice) throws Exception {
		var sender = createSender(botToken.getObjectAsString());
		// Like every other send, this reuses the sender cached for the token, so repeated sends
		// for one bot share that sender's HTTP client.
		var method = SendVoice.builder().chatId(chatId.getObjectAsString()).voice(new InputFile(voice.getObjectAsString())).build();
		var message = sender.execute(method);
		return Var.valueOf(message);
	}
}
