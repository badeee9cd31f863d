package com.calretro.busquery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

// Test helpers: a tool's stdout, small data folders, the stand-in server
public class Run {
	/**
	 * 0 means not started yet; once started, the server stays up for the rest of the JVM.
	 */
	private static int standInPort = 0;

	// starts the stand-in server once and points every address at it
	public static synchronized void standIn() throws Exception {
		// The property is set again on every call, because serve or standInWith may have pointed
		// it elsewhere.
		if (standInPort == 0)
			standInPort = standIn(new File("stubs"));
		System.setProperty("BUSQUERY_SERVER", "http://127.0.0.1:" + standInPort);
	}

	// a stand-in server of its own, on copies of the data files named (under stubs/), and every address pointed at
	// it: a test changes its data
	public static File standInWith(String... dataFiles) throws Exception {
		// A new temporary folder each call, so a test's edits never reach stubs/.
		File stubs = Files.createTempDirectory("stubs").toFile();
		for (String data : dataFiles) {
			// Makes the folders of nested names. Files.copy throws FileAlreadyExistsException when
			// a name is given twice.
			new File(stubs, data).getParentFile().mkdirs();
			Files.copy(new File("stubs", data).toPath(), new File(stubs, data).toPath());
		}
		System.setProperty("BUSQUERY_SERVER", "http://127.0.0.1:" + standIn(stubs));
		return stubs;
	}

	// a stand-in server on the data of stubsDir, in a class loader of its own: inside a Robolectric sandbox the
	// server keeps the desktop org.json it is written for
	public static int standIn(File stubsDir) throws Exception {
		ArrayList<URL> urls = new ArrayList<URL>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(path).toURI().toURL());
		// With the platform loader as parent, the server's classes come from the class path URLs
		// rather than from the test's own loader.
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		// Port 0 lets the system pick a free port. The method is found by reflection as start(int,
		// File).
		HttpServer server = (HttpServer) loader.loadClass("standin.StandInServer").getMethod("start", int.class, File.class).invoke(null, 0, stubsDir);
		return server.getAddress().getPort();
	}

	// a server of a test's own answering each request (path and query) it is given the body of, a body
	// "Location: <path>" with a redirect there, and any other request with 404; its address
	public static String serve(Map<String, String> bodies) throws Exception {
		// Port 0 picks a free port; backlog 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The key is the request URI as sent, path and query, so parameter order must match
			// exactly.
			String body = bodies.get(exchange.getRequestURI().toString());
			if (body != null && body.startsWith("Location: ")) {
				exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + body.substring(10));
				// -1 sends no body.
				exchange.sendResponseHeaders(302, -1);
			} else {
				byte[] bytes = (body == null ? "not found" : body).getBytes("UTF-8");
				// An unknown request gets 404 with the body "not found".
				exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// GetTpeNtpTrafficImageData as a user runs it, from tools/run: it uploads the traffic and bike data to the
	// stand-in server's hosts
	public static String uploadTrafficData() throws Exception {
		// Runs in a separate JVM, so whatever the tool sets or exits with stays out of the test
		// JVM. target/classpath.txt must exist first.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File("target/classes").getAbsolutePath()
				+ File.pathSeparator + Files.readString(new File("target/classpath.txt").toPath()).trim(),
				"com.calretro.busquery.prepareData.GetTpeNtpTrafficImageData");
		// The child doesn't see this JVM's system properties, hence the environment. standIn must
		// have run first: a null value makes put throw.
		builder.directory(new File("tools/run")).redirectErrorStream(true).environment().put("BUSQUERY_SERVER", System.getProperty("BUSQUERY_SERVER"));
		Process process = builder.start();
		// Output is read to the end before waitFor, so a full pipe can't block the child.
		String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
		process.waitFor();
		return out;
	}

	public interface Tool { void run() throws Exception; }

	/**
	 * Captures System.out only; System.err still goes to the console.
	 */
	public static String stdout(Tool tool) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is restored in finally even when the tool throws.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			tool.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}

	// files given as name, content, name, content...
	public static String folder(String... namesAndContents) throws Exception {
		File dir = Files.createTempDirectory("busquery").toFile();
		// An odd count of arguments throws ArrayIndexOutOfBoundsException. Names must be plain
		// file names, because no folders are made.
		for (int i = 0; i < namesAndContents.length; i += 2)
			Files.writeString(new File(dir, namesAndContents[i]).toPath(), namesAndContents[i + 1]);
		return dir.getPath();
	}
}
