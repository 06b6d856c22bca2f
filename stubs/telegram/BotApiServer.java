// Stand-in for the Telegram Bot API server, which cannot be reached here: serves one bot's
// POST /bot<token>/<method> on this machine's loopback, with users' messages as its updates.
package telegram;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

/**
 * Answers one bot's Bot API calls on loopback from in-memory state: userSays queues updates and
 * creates chats, and call builds the reply messages and hands each to the sent callback. Unlike
 * the Telegram Bot API, it checks few parameters: sendInvoice needs no payload or provider token,
 * limit is not held to 1 to 100, and sendGame reports the short name as the game's title.
 */
public final class BotApiServer {

	private static final ObjectMapper json = new ObjectMapper();
	private final String token;
	private final Consumer<JsonNode> sent;
	private final HttpServer server;
	private final List<JsonNode> updates = new ArrayList<>();
	private final Map<Long, JsonNode> chats = new HashMap<>();
	private final ObjectNode bot = json.createObjectNode().put("id", 1).put("is_bot", true).put("first_name", "Bot");
	private int lastUpdateId;
	private int lastMessageId;

	public BotApiServer(int port, String token, Consumer<JsonNode> sent) throws IOException {
		this.token = token;
		this.sent = sent;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** A user writes text to the bot in their private chat, whose id is the user's. */
	public synchronized void userSays(long userId, String name, String text) {
		var user = json.createObjectNode().put("id", userId).put("is_bot", false).put("first_name", name);
		var chat = json.createObjectNode().put("id", userId).put("type", "private").put("first_name", name);
		chats.put(userId, chat);
		var message = message(chat, user).put("text", text);
		updates.add(json.createObjectNode().put("update_id", ++lastUpdateId).set("message", message));
		notifyAll();
	}

	private ObjectNode message(JsonNode chat, JsonNode from) {
		var message = json.createObjectNode().put("message_id", ++lastMessageId).put("date", System.currentTimeMillis() / 1000);
		message.set("chat", chat);
		message.set("from", from);
		return message;
	}

	private void handle(HttpExchange exchange) throws IOException {
		var path = exchange.getRequestURI().getPath();
		var slash = path.lastIndexOf('/');
		var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		var contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		var answer = json.createObjectNode();
		try {
			if (!path.startsWith("/bot") || !path.substring(4, slash).equals(token)) {
				throw new ApiException(401, "Unauthorized");
			}
			var params = contentType.startsWith("multipart/form-data") ? form(body, contentType) : body.isBlank() ? json.createObjectNode() : json.readTree(body);
			answer.put("ok", true).set("result", call(path.substring(slash + 1).toLowerCase(), params));
		} catch (ApiException e) {
			answer.put("ok", false).put("error_code", e.code).put("description", e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		var bytes = json.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer.get("ok").asBoolean() ? 200 : answer.get("error_code").asInt(), bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The text parts of a multipart/form-data body, by name. */
	private static ObjectNode form(String body, String contentType) {
		var params = json.createObjectNode();
		var boundary = "--" + contentType.replaceAll(".*boundary=([^;]+).*", "$1");
		for (var part : body.split(boundary)) {
			var name = part.indexOf("name=\"") + 6;
			var content = part.indexOf("\r\n\r\n");
			if (name > 5 && content > 0) {
				params.put(part.substring(name, part.indexOf('"', name)), part.substring(content + 4, part.length() - 2));
			}
		}
		return params;
	}

	private synchronized JsonNode call(String method, JsonNode params) throws ApiException, InterruptedException, IOException {
		if (method.equals("getupdates")) {
			return getUpdates(params);
		}
		if (!method.startsWith("send")) {
			throw new ApiException(404, "Not Found");
		}
		var chat = chats.get(params.path("chat_id").asLong());
		if (chat == null) {
			throw new ApiException(400, "Bad Request: chat not found");
		}
		if (method.equals("sendchataction")) {
			return BooleanNode.TRUE;
		}
		if (method.equals("sendmediagroup")) {
			var messages = json.createArrayNode();
			var groupId = String.valueOf(lastMessageId + 1);
			// There is no check that the group has 2 to 10 items, which the Telegram Bot API
			// requires.
			for (var media : json.readTree(params.path("media").asText())) {
				var message = message(chat, bot).put("media_group_id", groupId);
				file(message, media.path("type").asText(), media.path("media").asText());
				messages.add(send(message));
			}
			return messages;
		}
		var message = message(chat, bot);
		switch (method) {
			case "sendmessage" -> message.put("text", params.path("text").asText());
			case "sendanimation", "sendaudio", "sendphoto", "sendsticker", "sendvideo", "sendvoice" -> file(message, method.substring(4), params.path(method.substring(4)).asText());
			case "sendvideonote" -> file(message, "video_note", params.path("video_note").asText());
			case "sendcontact" -> message.putObject("contact").put("phone_number", params.path("phone_number").asText()).put("first_name", params.path("first_name").asText());
			// The value is always 1 to 6 whatever the emoji, while Telegram gives other ranges for
			// other emoji, such as 1 to 64 for the slot machine.
			case "senddice" -> message.putObject("dice").put("emoji", params.path("emoji").asText("🎲")).put("value", ThreadLocalRandom.current().nextInt(1, 7));
			case "sendgame" -> message.putObject("game").put("title", params.path("game_short_name").asText());
			case "sendinvoice" -> {
				var total = 0;
				for (var price : params.path("prices")) {
					total += price.path("amount").asInt();
				}
				message.putObject("invoice").put("title", params.path("title").asText()).put("description", params.path("description").asText())
						.put("start_parameter", params.path("start_parameter").asText()).put("currency", params.path("currency").asText()).put("total_amount", total);
			}
			case "sendlocation" -> message.set("location", location(params));
			case "sendvenue" -> message.putObject("venue").put("title", params.path("title").asText()).put("address", params.path("address").asText()).set("location", location(params));
			default -> throw new ApiException(404, "Not Found");
		}
		return send(message);
	}

	private static void file(ObjectNode message, String kind, String fileId) {
		var file = json.createObjectNode().put("file_id", fileId);
		if (kind.equals("photo")) {
			message.putArray(kind).add(file);
		} else {
			message.set(kind, file);
		}
	}

	private static JsonNode location(JsonNode params) {
		return json.createObjectNode().put("latitude", params.path("latitude").asDouble()).put("longitude", params.path("longitude").asDouble());
	}

	private JsonNode send(JsonNode message) {
		sent.accept(message);
		return message;
	}

	/** Drops the updates below offset, then waits up to timeout seconds for one of the allowed kinds. */
	private JsonNode getUpdates(JsonNode params) throws InterruptedException {
		var offset = params.path("offset").asLong();
		updates.removeIf(update -> update.get("update_id").asLong() < offset);
		var kinds = new ArrayList<String>();
		params.path("allowed_updates").forEach(kind -> kinds.add(kind.asText()));
		var limit = params.path("limit").asInt(100);
		var deadline = System.currentTimeMillis() + params.path("timeout").asLong() * 1000;
		var result = json.createArrayNode();
		while (true) {
			for (var update : updates) {
				if (result.size() < limit && (kinds.isEmpty() || kinds.stream().anyMatch(update::has))) {
					result.add(update);
				}
			}
			var left = deadline - System.currentTimeMillis();
			if (!result.isEmpty() || left <= 0) {
				return result;
			}
			wait(left);
		}
	}

	private static final class ApiException extends Exception {
		private final int code;

		ApiException(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	/** Arguments: port, bot token. Each line typed is a user's message to the bot; the bot's messages are printed. */
	public static void main(String[] args) throws IOException {
		var server = new BotApiServer(Integer.parseInt(args[0]), args[1], message -> System.out.println("bot: " + message.path("text").asText(message.toString())));
		System.out.println("Bot API stand-in on http://localhost:" + server.getPort() + "/bot, bot token " + args[1] + "; type a message:");
		var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = input.readLine()) != null;) {
			server.userSays(1001, "User", line);
		}
	}
}
