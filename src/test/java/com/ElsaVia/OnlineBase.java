package com.ElsaVia;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * Shared by the online tests: a fresh stand-in server per test, the other player's calls to it,
 * and running the app's background threads to their end.
 */
abstract class OnlineBase
{
	/**
	 * Requests to this prefix go through the HTTP proxy at http.proxyPort. ServerUp, ServerDown
	 * and Answering point that port at the server they mean.
	 */
	static final String Methods = "http://www.boardplay.example/elsavia/methods/";
	Application app;
	int port;
	HttpServer other;

	@Before
	public void StartServer() throws Exception
	{
		port = StandInServer.Start();
		app = RuntimeEnvironment.getApplication();
		ElsaViaStartup.mainContext = null; // a new process: the storage helpers take this test's context
	}

	@After
	public void StopServer()
	{
		StandInServer.Stop();
		// Only Answering sets other. stop(0) closes it without waiting for open exchanges.
		if (other != null)
			other.stop(0);
	}

	/** Lets each of the app's "...Background" threads end and runs what they posted, until neither is left. */
	static void Settle() throws InterruptedException
	{
		// At most 50 rounds, so a thread that keeps starting new background threads cannot hang
		// the test. It returns early only after a round found no background thread and the main
		// looper had nothing left to run.
		for (int round = 0; round < 50; round++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (thread.getName().endsWith("Background"))
				{
					// A joined thread may have posted work, so waited forces another round to run
					// it. The 20 s cap keeps a stuck thread from blocking forever.
					thread.join(20000);
					waited = true;
				}
			}
			if (!waited && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	static String Text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A call by another player's device, e.g. Call("submitmove.php?user=bob&pass=...&gameID=1&move=9-13"). */
	static String Call(String methodAndQuery) throws Exception
	{
		try (InputStream in = new URL(Methods + methodAndQuery).openConnection().getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits for something a background thread or service does, running what it posts meanwhile. */
	static void Await(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Gives up after 400 × 50 ms, about 20 s plus the time Settle takes. It returns without
		// failing, so the caller's next assertion reports the timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			Settle();
		}
	}

	/** A game made by the server's creategame method; the first name plays black. */
	static int Create(String black, String white, boolean ranked) throws Exception
	{
		String answer = Call("creategame.php?player=" + black + "&opponent=" + white + "&playerIsWhite=false&isRanked=" + ranked + "&rules=0&cache=0");
		// Keeps only the digits of the answer and joins them: an answer of "<Game id=42/>" gives
		// 42.
		return Integer.parseInt(answer.replaceAll("\\D", ""));
	}

	static void Move(String user, int gameID, String move) throws Exception
	{
		Call("submitmove.php?user=" + user + "&pass=" + Pass(user) + "&gameID=" + gameID + "&move=" + move + "&cache=0");
	}

	static void Chat(String user, int gameID, String text) throws Exception
	{
		Call("submitmessage.php?user=" + user + "&pass=" + Pass(user) + "&gameID=" + gameID + "&message=" + text);
	}

	/** Runs the sync service as the app starts it, to its end. */
	static void Sync() throws InterruptedException
	{
		Robolectric.buildService(SyncGames.class, new Intent()).create().startCommand(0, 1);
		Settle();
	}

	Intent LastBroadcast(String action)
	{
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				last = intent;
		return last;
	}

	static Game Saved(int gameID)
	{
		return ElsaViaStartup.LoadGameFromStorage(RuntimeEnvironment.getApplication(), "game" + gameID);
	}

	/** Makes the account on the server; with store set, this device is logged in as it. */
	void Account(String user, boolean store) throws Exception
	{
		// The password is always the hash of the name plus "pw", the same value Pass returns.
		Call("createaccount.php?user=" + user + "&pass=" + MD5.hash(user + "pw") + "&cache=0");
		if (store)
			Store("username", user, "password", MD5.hash(user + "pw"));
	}

	/** The password hash that Account gave the user, for calls. */
	static String Pass(String user)
	{
		return MD5.hash(user + "pw");
	}

	void Store(String... namesAndValues)
	{
		SettingsDatabase settings = new SettingsDatabase(app);
		settings.open();
		// Arguments come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < namesAndValues.length; i += 2)
			settings.putSetting(namesAndValues[i], namesAndValues[i + 1]);
		settings.close();
	}

	String Setting(String name)
	{
		SettingsDatabase settings = new SettingsDatabase(app);
		settings.open();
		String value = settings.getSetting(name);
		settings.close();
		return value;
	}

	/** Points the proxy at a closed port, as if the server were down; ServerUp() undoes it. */
	static void ServerDown() throws Exception
	{
		// The socket closes when the try block ends. The port stays free, so connections to it are
		// refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
		}
	}

	/** Points the proxy at a server that answers every request with this page; ServerUp() undoes it. */
	void Answering(String page) throws Exception
	{
		other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// With the JDK HttpServer, -1 means the response has no body, while 0 would mean a
			// chunked body of unknown length.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		// Only the proxy port moves. ServerUp points it back, and StopServer stops this server.
		System.setProperty("http.proxyPort", Integer.toString(other.getAddress().getPort()));
	}

	void ServerUp()
	{
		// port is set for each test by StartServer.
		System.setProperty("http.proxyPort", Integer.toString(port));
	}
}
