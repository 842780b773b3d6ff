package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/*
 * A plain stand-in for the app's game servers (the hosts ending in .example, e.g.
 * http://www.boardplay.example/elsavia/methods/getusergames.php), which can't be reached.
 * It is the JDK's HTTP server on 127.0.0.1: Start() points the JVM's http.proxyHost and
 * http.proxyPort at it, so each request the app makes arrives here with its full URL, and
 * it answers on the URL's last path segment. Accounts and games are kept in memory only,
 * and only the methods the app calls are answered, in the shapes the app's parsers read.
 */
public class StandInServer
{
	private static HttpServer Server;
	private static Map<String, Account> Accounts = new LinkedHashMap<String, Account>();
	private static Map<Integer, OnlineGame> Games = new LinkedHashMap<Integer, OnlineGame>();
	private static int NextGameID = 1;
	private static SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	private static class Account
	{
		String Name, Password, PushChannel;
		int Rating = 1200, Wins, Draws, Losses, ChatPreference;
		Date Created = new Date();
	}

	private static class OnlineGame
	{
		int ID, Rules, BlackPostRank, WhitePostRank;
		String Black, White, Winner;
		boolean IsRanked, IsRandom, GameOver, Rejected;
		ArrayList<String> Moves = new ArrayList<String>();
		ArrayList<String[]> Chat = new ArrayList<String[]>();
		Date StartDate = new Date(), LastMoveDate = StartDate;

		boolean HasPlayer(String name)
		{
			return name.equals(Black) || name.equals(White);
		}
	}

	/** Starts the server once, points the JVM's HTTP proxy at it and returns its port. */
	public static synchronized int Start() throws IOException
	{
		if (Server == null)
		{
			DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			Server.createContext("/", StandInServer::Answer);
			Server.start();
		}
		int port = Server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		return port;
	}

	/** Stops the server, clears the proxy settings and forgets every account and game. */
	public static synchronized void Stop()
	{
		if (Server != null)
			Server.stop(0);
		Server = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		Accounts = new LinkedHashMap<String, Account>();
		Games = new LinkedHashMap<Integer, OnlineGame>();
		NextGameID = 1;
	}

	private static void Answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = ParseQuery(exchange.getRequestURI().getRawQuery());
		String answer;
		int status = 200;
		synchronized (StandInServer.class)
		{
			answer = Dispatch(path.substring(path.lastIndexOf('/') + 1), query);
		}
		if (answer == null)
		{
			status = 404;
			answer = "<UnknownMethod />";
		}
		else if (answer.startsWith("!"))
		{
			// the games feed refuses a bad login with an HTTP error, as the feed has no error element
			status = 403;
			answer = answer.substring(1);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> ParseQuery(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static String Dispatch(String method, Map<String, String> q)
	{
		switch (method)
		{
		case "createaccount.php":
			return CreateAccount(q.get("user"), q.get("pass"));
		case "verify.php":
			return CheckLogin(q.get("user"), q.get("pass"), "<Success />");
		case "getusergames.php":
			String loginError = CheckLogin(q.get("user"), q.get("pass"), null);
			return loginError != null ? "!" + loginError : UserGames(Accounts.get(q.get("user")), q);
		case "createrandomopponentgame.php":
			return CreateRandomOpponentGame(q.get("user"), Integer.parseInt(q.get("rules")));
		case "searchforuser.php":
			return Accounts.containsKey(q.get("user")) ? "<UserExists />" : "<UserNotFound />";
		case "creategame.php":
			return CreateGame(q);
		case "submitmessage.php":
		case "submitmove.php":
		case "rejectgame.php":
			return GameAction(method, q);
		case "leaderboard.php":
			return Leaderboard();
		case "headtohead.php":
			return HeadToHead(q.get("username"), q.get("opponent"));
		case "setnewpassword.php":
		case "setchatpreferences.php":
		case "registerandroidpushchannel.php":
			return AccountSetting(method, q);
		}
		return null;
	}

	/** Null when the login is right, else the answer that says what is wrong. */
	private static String CheckLogin(String user, String pass, String success)
	{
		Account account = user == null ? null : Accounts.get(user);
		if (account == null)
			return "<UnknownUsername />";
		if (!account.Password.equals(pass))
			return "<PasswordError />";
		return success;
	}

	private static String CreateAccount(String user, String pass)
	{
		if (Accounts.containsKey(user))
			return "<UsernameAlreadyTaken />";
		Account account = new Account();
		account.Name = user;
		account.Password = pass;
		Accounts.put(user, account);
		return "<Success />";
	}

	private static String AccountSetting(String method, Map<String, String> q)
	{
		String loginError = CheckLogin(q.get("user"), q.get("pass"), null);
		if (loginError != null)
			return loginError;
		Account account = Accounts.get(q.get("user"));
		if (method.equals("setnewpassword.php"))
			account.Password = q.get("newpass");
		else if (method.equals("setchatpreferences.php"))
			account.ChatPreference = Integer.parseInt(q.get("chat"));
		else
			account.PushChannel = q.get("channel"); // no channel unregisters
		return "<Success />";
	}

	private static OnlineGame NewGame(String black, String white, int rules, boolean isRanked)
	{
		OnlineGame game = new OnlineGame();
		game.ID = NextGameID++;
		game.Black = black;
		game.White = white;
		game.Rules = rules;
		game.IsRanked = isRanked;
		Games.put(game.ID, game);
		return game;
	}

	private static String CreateGame(Map<String, String> q)
	{
		String player = q.get("player"), opponent = q.get("opponent");
		if (!Accounts.containsKey(player) || !Accounts.containsKey(opponent))
			return "<UserNotFound />";
		boolean playerIsWhite = Boolean.parseBoolean(q.get("playerIsWhite"));
		OnlineGame game = NewGame(playerIsWhite ? opponent : player, playerIsWhite ? player : opponent,
				Integer.parseInt(q.get("rules")), Boolean.parseBoolean(q.get("isRanked")));
		return "<Success>" + game.ID + "</Success>";
	}

	private static String CreateRandomOpponentGame(String user, int rules)
	{
		if (!Accounts.containsKey(user))
			return "<UnknownUsername />";
		for (OnlineGame game : Games.values())
		{
			if (game.IsRandom && game.White == null && !game.GameOver && game.Rules == rules
					&& !game.Black.equals(user) && game.Moves.size() > 0)
			{
				// the user joins the waiting game as white, with black's first move and chat
				game.White = user;
				StringBuilder sb = new StringBuilder("<ExistingGame");
				Attribute(sb, "id", game.ID);
				Attribute(sb, "rules", game.Rules);
				Attribute(sb, "opponentrank", Accounts.get(game.Black).Rating);
				Attribute(sb, "playerwhite", game.White);
				Attribute(sb, "playerblack", game.Black);
				Attribute(sb, "startdate", DateFormat.format(game.StartDate));
				Attribute(sb, "lastmovedate", DateFormat.format(game.LastMoveDate));
				sb.append("><Moves><e m='").append(game.Moves.get(0)).append("' /></Moves><Chat>");
				AppendChat(sb, game);
				return sb.append("</Chat></ExistingGame>").toString();
			}
		}
		OnlineGame game = NewGame(user, null, rules, true);
		game.IsRandom = true;
		return "<CreatedGame>" + game.ID + "</CreatedGame>";
	}

	private static String GameAction(String method, Map<String, String> q)
	{
		String loginError = CheckLogin(q.get("user"), q.get("pass"), null);
		if (loginError != null)
			return loginError;
		String user = q.get("user");
		OnlineGame game = Games.get(Integer.parseInt(q.get("gameID")));
		if (game == null || !game.HasPlayer(user))
			return "<Error />";
		if (method.equals("submitmessage.php"))
		{
			game.Chat.add(new String[] { user, q.get("message") });
			return "<Success />";
		}
		if (game.GameOver)
			return "<Error />";
		if (method.equals("rejectgame.php"))
		{
			game.Rejected = true;
			game.GameOver = true;
			game.LastMoveDate = new Date();
			return "<Success />";
		}
		String move = q.get("move");
		boolean blackToMove = game.Moves.size() % 2 == 0;
		if (move == null || move.length() == 0 || !user.equals(blackToMove ? game.Black : game.White))
			return "<Error />";
		game.Moves.add(move);
		game.LastMoveDate = new Date();
		if (move.contains("!"))
		{
			// the same order as Move.SetStepsFromString: resign, accepted draw, stalemate, win
			String other = blackToMove ? game.White : game.Black;
			EndGame(game, move.contains("r") ? other : move.contains("da") ? "DRAWGAME" : move.contains("s") ? "STALEMATE" : user);
		}
		return "<Success />";
	}

	/** Ends the game, counts it in both records and, when ranked, moves the ratings (Elo, K=32). */
	private static void EndGame(OnlineGame game, String winner)
	{
		game.GameOver = true;
		game.Winner = winner;
		Account black = Accounts.get(game.Black), white = game.White == null ? null : Accounts.get(game.White);
		if (white == null)
			return;
		double blackScore = winner.equals(game.Black) ? 1 : winner.equals(game.White) ? 0 : 0.5;
		CountResult(black, blackScore);
		CountResult(white, 1 - blackScore);
		if (game.IsRanked)
		{
			double blackExpected = 1 / (1 + Math.pow(10, (white.Rating - black.Rating) / 400.0));
			int change = (int) Math.round(32 * (blackScore - blackExpected));
			black.Rating += change;
			white.Rating -= change;
		}
		game.BlackPostRank = black.Rating;
		game.WhitePostRank = white.Rating;
	}

	private static void CountResult(Account account, double score)
	{
		if (score == 1)
			account.Wins++;
		else if (score == 0)
			account.Losses++;
		else
			account.Draws++;
	}

	private static String UserGames(Account account, Map<String, String> q)
	{
		String since = null;
		if (!q.containsKey("all") && q.containsKey("year"))
			since = String.format("%04d-%02d-%02d", Integer.parseInt(q.get("year")), Integer.parseInt(q.get("month")), Integer.parseInt(q.get("day")));
		StringBuilder sb = new StringBuilder("<Games><user");
		Attribute(sb, "r", account.Rating);
		Attribute(sb, "w", account.Wins);
		Attribute(sb, "d", account.Draws);
		Attribute(sb, "l", account.Losses);
		sb.append(" />");
		for (OnlineGame game : Games.values())
		{
			String lastMove = DateFormat.format(game.LastMoveDate);
			if (!game.HasPlayer(account.Name) || (since != null && lastMove.substring(0, 10).compareTo(since) < 0))
				continue;
			boolean isBlack = account.Name.equals(game.Black);
			String opponent = isBlack ? game.White : game.Black;
			int opponentRank = opponent == null ? 0 : Accounts.get(opponent).Rating;
			int playerRank = account.Rating;
			if (game.GameOver && game.Winner != null && opponent != null)
			{
				opponentRank = isBlack ? game.WhitePostRank : game.BlackPostRank;
				playerRank = isBlack ? game.BlackPostRank : game.WhitePostRank;
			}
			sb.append("<Game");
			Attribute(sb, "id", game.ID);
			Attribute(sb, "playerblack", game.Black);
			Attribute(sb, "playerwhite", opponent == null ? "" : game.White);
			Attribute(sb, "isranked", game.IsRanked ? 1 : 0);
			Attribute(sb, "rules", game.Rules);
			Attribute(sb, "opponentrank", opponentRank);
			Attribute(sb, "playerpostrank", playerRank);
			Attribute(sb, "gameover", game.GameOver ? 1 : 0);
			Attribute(sb, "rejected", game.Rejected ? 1 : 0);
			Attribute(sb, "startdate", DateFormat.format(game.StartDate));
			Attribute(sb, "lastmovedate", lastMove);
			sb.append(">");
			for (String move : game.Moves)
				sb.append("<e m='").append(Escape(move)).append("' />");
			AppendChat(sb, game);
			sb.append("</Game>");
		}
		return sb.append("</Games>").toString();
	}

	private static String Leaderboard()
	{
		ArrayList<Account> byRating = new ArrayList<Account>(Accounts.values());
		byRating.sort((a, b) -> b.Rating - a.Rating);
		StringBuilder sb = new StringBuilder("<Leaderboard>");
		SimpleDateFormat day = new SimpleDateFormat("y d M", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (Account account : byRating)
		{
			// LeaderboardView reads name, rating, then the day the account was made: year, day, month
			String[] made = day.format(account.Created).split(" ");
			sb.append("<user");
			Attribute(sb, "n", account.Name);
			Attribute(sb, "r", account.Rating);
			Attribute(sb, "y", made[0]);
			Attribute(sb, "d", made[1]);
			Attribute(sb, "m", made[2]);
			sb.append(" />");
		}
		return sb.append("</Leaderboard>").toString();
	}

	private static String HeadToHead(String user, String opponentName)
	{
		Account opponent = opponentName == null ? null : Accounts.get(opponentName);
		if (opponent == null)
			return "<UserNotFound />";
		StringBuilder sb = new StringBuilder("<HeadToHead");
		Attribute(sb, "opprank", opponent.Rating);
		Attribute(sb, "wins", opponent.Wins);
		Attribute(sb, "draws", opponent.Draws);
		Attribute(sb, "losses", opponent.Losses);
		sb.append(">");
		for (OnlineGame game : Games.values())
		{
			if (game.Winner != null && game.HasPlayer(user) && game.HasPlayer(opponentName))
			{
				sb.append("<Game");
				Attribute(sb, "lastmovedate", DateFormat.format(game.LastMoveDate));
				Attribute(sb, "winner", game.Winner);
				sb.append(" />");
			}
		}
		return sb.append("</HeadToHead>").toString();
	}

	private static void AppendChat(StringBuilder sb, OnlineGame game)
	{
		for (String[] message : game.Chat)
			sb.append("<c n='").append(Escape(message[0])).append("'>").append(Escape(message[1])).append("</c>");
	}

	private static void Attribute(StringBuilder sb, String name, Object value)
	{
		sb.append(' ').append(name).append("='").append(Escape(String.valueOf(value))).append('\'');
	}

	private static String Escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
