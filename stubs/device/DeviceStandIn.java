package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * STAND-IN FOR THE DEVICE: the Wi-Fi storage box that the app talks to, not the box's own
 * firmware. A small HTTP server (JDK only) that serves a real folder as the box's disk and keeps
 * the box's settings in memory; the access points it "sees" come from access_points.txt beside
 * it. stubs/README.md lists the requests. Run: java stubs/device/DeviceStandIn.java FOLDER PORT
 */
public class DeviceStandIn
{
	private final HttpServer server;
	private final Path disk;
	private final Path accessPointsFile;

	// The box's settings.
	public volatile String fwVersion = "1.05";
	public volatile String ssid = "WiFiHD";
	public volatile boolean passwordOn = false;
	public volatile String password = "";
	public volatile int operationMode = 0;
	public volatile String joinedSsid = "";
	public volatile String joinedKey = "";
	public volatile int reboots = 0;
	public volatile int firmwareUpdates = 0;

	public DeviceStandIn(Path disk, int port, Path accessPointsFile) throws IOException
	{
		this.disk = disk.toAbsolutePath().normalize();
		this.accessPointsFile = accessPointsFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	public static void main(String[] args) throws IOException
	{
		DeviceStandIn box = new DeviceStandIn(Paths.get(args[0]), Integer.parseInt(args[1]), Paths.get("stubs/device/access_points.txt"));
		System.out.println("Device stand-in on http://127.0.0.1:" + box.port() + " serving " + box.disk);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try {
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod()) && !path.equals("/upload"))
				params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.startsWith("/files/")) {
				Path file = onDisk(path.substring("/files/".length()));
				if (!Files.isRegularFile(file)) { answer(exchange, 404, "no such file"); return; }
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
				return;
			}
			switch (path) {
				case "/status": answer(exchange, 200, status()); break;
				case "/list": list(exchange, params.get("path")); break;
				case "/search": search(exchange, Arrays.asList(params.get("ext").toLowerCase().split(","))); break;
				case "/size": {
					Path file = onDisk(params.get("path"));
					if (Files.isRegularFile(file)) answer(exchange, 200, String.valueOf(Files.size(file)));
					else answer(exchange, 404, "no such file");
					break;
				}
				case "/survey": answer(exchange, 200, survey()); break;
				case "/mode": {
					int mode = Integer.parseInt(params.get("mode"));
					if (mode != 0 && mode != 2) { answer(exchange, 400, "unknown mode"); break; }
					operationMode = mode;
					answer(exchange, 200, "OK");
					break;
				}
				case "/ssid": ssid = params.get("ssid"); answer(exchange, 200, "OK"); break;
				case "/password":
					passwordOn = "on".equals(params.get("enable"));
					password = params.get("password");
					answer(exchange, 200, "OK");
					break;
				case "/connect": connect(exchange, params); break;
				case "/reboot": reboots++; answer(exchange, 200, "OK"); break;
				case "/stop-search": answer(exchange, 200, "OK"); break;
				case "/firmware": firmware(exchange); break;
				case "/upload": upload(exchange, params); break;
				default: answer(exchange, 404, "unknown request");
			}
		} catch (RuntimeException e) {
			answer(exchange, 400, String.valueOf(e));
		}
	}

	private String status() throws IOException
	{
		long freeKB = Files.getFileStore(disk).getUsableSpace() / 1024;
		return "fw=" + fwVersion + "\nfree_kb=" + freeKB + "\nssid=" + ssid + "\npassword=" + (passwordOn ? "on" : "off")
			+ "\nmode=" + operationMode + "\nap_ssid=" + joinedSsid + "\nap_status=" + (joinedSsid.isEmpty() ? "" : "Connected") + "\n";
	}

	/** A path relative to the disk's root; none may lead out of it. */
	private Path onDisk(String relative)
	{
		Path file = disk.resolve(relative).normalize();
		if (!file.startsWith(disk))
			throw new IllegalArgumentException("outside the disk: " + relative);
		return file;
	}

	/** "size TAB path" a line, folders with a trailing "/". */
	private String line(Path file) throws IOException
	{
		boolean folder = Files.isDirectory(file);
		String relative = disk.relativize(file).toString().replace('\\', '/');
		return (folder ? 0 : Files.size(file)) + "\t" + relative + (folder ? "/" : "") + "\n";
	}

	private void list(HttpExchange exchange, String folder) throws IOException
	{
		Path dir = onDisk(folder);
		if (!Files.isDirectory(dir)) { answer(exchange, 404, "no such folder"); return; }
		StringBuilder body = new StringBuilder();
		try (Stream<Path> entries = Files.list(dir)) {
			for (Path entry : entries.collect(Collectors.toList())) body.append(line(entry));
		}
		answer(exchange, 200, body.toString());
	}

	private void search(HttpExchange exchange, List<String> extensions) throws IOException
	{
		StringBuilder body = new StringBuilder();
		try (Stream<Path> files = Files.walk(disk)) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				String name = file.getFileName().toString().toLowerCase();
				if (extensions.contains(name.substring(name.lastIndexOf('.') + 1))) body.append(line(file));
			}
		}
		answer(exchange, 200, body.toString());
	}

	/** SSID, BSSID, channel, encryption, signal from the data file, and the link's status. */
	private String survey() throws IOException
	{
		StringBuilder body = new StringBuilder();
		for (String[] ap : accessPoints()) {
			body.append(String.join("\t", ap)).append("\t").append(ap[0].equals(joinedSsid) ? "Connected" : "").append("\n");
		}
		return body.toString();
	}

	private List<String[]> accessPoints() throws IOException
	{
		List<String[]> aps = new ArrayList<>();
		for (String row : Files.readAllLines(accessPointsFile)) {
			if (!row.isBlank() && !row.startsWith("#")) aps.add(row.split("\t"));
		}
		return aps;
	}

	/** Joins a seen access point; a locked one needs its key (WEP) or PSK (WPA). */
	private void connect(HttpExchange exchange, Map<String, String> form) throws IOException
	{
		for (String[] ap : accessPoints()) {
			if (!ap[0].equals(form.get("pocketAP_ssid"))) continue;
			String key = ap[3].equalsIgnoreCase("WEP") ? form.get("key0") : form.get("pskValue0");
			if (!ap[3].equalsIgnoreCase("no") && (key == null || key.isEmpty())) { answer(exchange, 403, "key needed"); return; }
			joinedSsid = ap[0];
			joinedKey = key == null ? "" : key;
			answer(exchange, 200, "OK");
			return;
		}
		answer(exchange, 404, "no such access point");
	}

	/** Updates from fw.bin on the disk when it starts with the header "w6cg". */
	private void firmware(HttpExchange exchange) throws IOException
	{
		Path file = onDisk("fw.bin");
		byte[] header = new byte[4];
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) { in.read(header); }
		}
		if (!"w6cg".equalsIgnoreCase(new String(header, StandardCharsets.US_ASCII))) { answer(exchange, 400, "not a firmware"); return; }
		firmwareUpdates++;
		answer(exchange, 200, "OK");
	}

	private void upload(HttpExchange exchange, Map<String, String> params) throws IOException
	{
		Path file = onDisk(Paths.get(params.get("path"), params.get("name")).toString());
		Files.createDirectories(file.getParent());
		try (InputStream in = exchange.getRequestBody()) {
			Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		answer(exchange, 200, String.valueOf(Files.size(file)));
	}

	private static Map<String, String> parse(String query)
	{
		Map<String, String> params = new HashMap<>();
		if (query == null) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
	}
}
