// Stand-in of the programming-article site that the app reads, and of its update pages (https
// only): a small working replacement on this machine (http on port 80, https on port 443) for the
// tests and the README's start. It serves the stored pages and images of a folder (system property
// standin.site, default stubs/site) and works out the pages that depend on the visitor: search,
// login and logout, votes and bookmarks. Members, with their e-mail and password, are in
// members.txt there.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

/**
 * Serves a stored copy of the site's pages and images from a local folder instead of the real
 * site's live content, and works out search, login, votes and bookmarks from that folder and
 * members.txt. Logins, votes and bookmarks are kept only in the in-memory maps below, so each new
 * JVM starts with no one logged in, no votes and no bookmarks, unlike the real site, where they
 * persist.
 */
public class SiteStandIn implements HttpHandler
{
	/** Set once the servers run: a JVM starts them once, whichever class loader asks again. */
	public static final String RunningProperty = "standin.running";

	private static final Pattern ArticlePath = Pattern.compile("/(Articles|Tips)/([0-9]+)/");

	/** An article of the stored site, as the search and the bookmarks list it. */
	static class StoredArticle
	{
		int Id;
		int Type;
		String Path;
		String Title;
		String Description;
		String Author;
	}

	private final Path Root;
	private final Map<String, String[]> Members = new HashMap<>(); // name -> mid, name, e-mail, password
	private final Map<String, String> Logins = new ConcurrentHashMap<>(); // SessionGUID -> member name
	private final Map<String, Map<String, Integer>> Votes = new ConcurrentHashMap<>(); // article id -> member -> rating
	private final Map<String, Set<String>> Bookmarks = new ConcurrentHashMap<>(); // member -> article ids

	public SiteStandIn(File Folder) throws IOException
	{
		Root = Folder.toPath().toAbsolutePath().normalize();
		for (String Line : Files.readAllLines(Root.resolve("members.txt")))
		{
			String[] Fields = Line.split("\t");
			if (Fields.length == 4)
				Members.put(Fields[1], Fields);
		}
	}

	/** Binds both ports before starting either, and fails when a bind fails. */
	public static synchronized void Start() throws Exception
	{
		if (System.getProperty(RunningProperty) != null)
			return;
		SiteStandIn Site = new SiteStandIn(new File(System.getProperty("standin.site", "stubs/site")));
		HttpServer Http = HttpServer.create(new InetSocketAddress(80), 0);
		HttpsServer Https = HttpsServer.create(new InetSocketAddress(443), 0);
		char[] Password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
		KeyStore Keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream In = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12")))
		{
			Keys.load(In, Password);
		}
		KeyManagerFactory KeyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		KeyManagers.init(Keys, Password);
		SSLContext Tls = SSLContext.getInstance("TLS", "SunJSSE");
		Tls.init(KeyManagers.getKeyManagers(), null, null);
		Https.setHttpsConfigurator(new HttpsConfigurator(Tls));
		for (HttpServer Server : new HttpServer[] { Http, Https })
		{
			Server.createContext("/", Site);
			Server.setExecutor(Executors.newCachedThreadPool());
			Server.start();
		}
		System.setProperty(RunningProperty, "true");
	}

	public void handle(HttpExchange Exchange) throws IOException
	{
		try
		{
			String Guid = SessionGuid(Exchange);
			if (Guid == null)
			{
				Guid = UUID.randomUUID().toString();
				Exchange.getResponseHeaders().add("Set-Cookie", "SessionGUID=" + Guid + "; path=/");
			}
			String PathStr = Exchange.getRequestURI().getPath();
			Map<String, String> Query = Parse(Exchange.getRequestURI().getRawQuery());
			Query.putAll(Parse(new String(Exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			String Member = Logins.get(Guid);
			switch (PathStr.toLowerCase())
			{
				case "/search.aspx":
					Send(Exchange, 200, Search(Query));
					break;
				case "/script/membership/logon.aspx":
					LogOn(Exchange, Guid, Query);
					break;
				case "/script/membership/logoff.aspx":
					Logins.remove(Guid);
					Send(Exchange, 200, Html("Logged out", "<p>You are logged out.</p>"));
					break;
				case "/members/load":
				case "/script/membership/view.aspx":
					Redirect(Exchange, Query.get("mid"));
					break;
				case "/script/ratings/ajax/rateitem.aspx":
					if (Member == null)
						Send(Exchange, 403, Html("Rate", "<p>Log in to vote.</p>"));
					else
						Send(Exchange, 200, Rate(Member, Query.get("obid"), Integer.parseInt(Query.get("rvv"))));
					break;
				case "/script/bookmarks/add.aspx":
					if (Member == null)
						Send(Exchange, 403, Html("Bookmarks", "<p>Log in to bookmark.</p>"));
					else
					{
						Bookmarks.computeIfAbsent(Member, K -> new LinkedHashSet<>()).add(Query.get("obid"));
						Send(Exchange, 200, Html("Bookmarks", "<p>Bookmark added.</p>"));
					}
					break;
				case "/script/bookmarks/list.aspx":
					if (Member == null)
						Send(Exchange, 403, Html("Bookmarks", "<p>Log in to see your bookmarks.</p>"));
					else
						Send(Exchange, 200, BookmarksPage(Member));
					break;
				case "/wikipage":
					if (Exchange instanceof HttpsExchange)
						SendFile(Exchange, "/wikipage/" + Query.get("title"));
					else
						Send(Exchange, 403, Html("Updates", "<p>The update pages are served over https only.</p>"));
					break;
				default:
					SendFile(Exchange, PathStr);
			}
		}
		catch (Exception e)
		{
			Send(Exchange, 500, Html("Error", Entities.escape(String.valueOf(e))));
		}
	}

	/** The SessionGUID the request carried (the last, if it carries two), else null for a new session. */
	private static String SessionGuid(HttpExchange Exchange)
	{
		String Guid = null;
		for (String Header : Exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
			for (String Cookie : Header.split(";"))
				if (Cookie.trim().startsWith("SessionGUID="))
					Guid = Cookie.trim().substring("SessionGUID=".length());
		return (Guid == null || Guid.isEmpty() ? null : Guid);
	}

	private static Map<String, String> Parse(String Encoded) throws IOException
	{
		Map<String, String> Values = new HashMap<>();
		if (Encoded != null && !Encoded.isEmpty())
			for (String Pair : Encoded.split("&"))
			{
				String[] Parts = Pair.split("=", 2);
				Values.put(URLDecoder.decode(Parts[0], "UTF-8"), Parts.length > 1 ? URLDecoder.decode(Parts[1], "UTF-8") : "");
			}
		return Values;
	}

	private void LogOn(HttpExchange Exchange, String Guid, Map<String, String> Form) throws IOException
	{
		for (String[] Member : Members.values())
			if (Member[2].equalsIgnoreCase(Form.getOrDefault("Email", "").trim()) && Member[3].equals(Form.get("Password")))
			{
				Logins.put(Guid, Member[1]);
				SendFile(Exchange, "/");
				return;
			}
		Send(Exchange, 200, Html("Log in", "<p>Your e-mail or password is wrong.</p><form id=\"subForm\" method=\"post\"><input name=\"Email\"><input name=\"Password\" type=\"password\"></form>"));
	}

	private void Redirect(HttpExchange Exchange, String Mid) throws IOException
	{
		for (String[] Member : Members.values())
			if (Member[0].equals(Mid))
			{
				Exchange.getResponseHeaders().add("Location", "/Members/" + Member[1]);
				Exchange.sendResponseHeaders(302, -1);
				Exchange.close();
				return;
			}
		Send(Exchange, 404, Html("Not found", "<p>No such member.</p>"));
	}

	/** Records the member's vote and answers the popularity and rating of all votes on the item. */
	private String Rate(String Member, String ArticleId, int Rating)
	{
		Map<String, Integer> ItemVotes = Votes.computeIfAbsent(ArticleId, K -> new ConcurrentHashMap<>());
		ItemVotes.put(Member, Rating);
		double Average = ItemVotes.values().stream().mapToInt(Integer::intValue).average().orElse(0);
		int Count = ItemVotes.size();
		double Popularity = Average * Math.log10(Count + 1);
		return Html("Rating", String.format("<a id=\"ItemRating_PopularityLnk\">Popularity: %.2f</a> <span id=\"ratingVal\">Rating: %.2f/5 (%d %s)</span>",
			Popularity, Average, Count, Count == 1 ? "vote" : "votes"));
	}

	private String BookmarksPage(String Member) throws IOException
	{
		StringBuilder Body = new StringBuilder("<div id=\"bookmarks\">");
		Set<String> Ids = Bookmarks.getOrDefault(Member, new LinkedHashSet<>());
		for (StoredArticle Article : LoadArticles())
			if (Ids.contains(String.valueOf(Article.Id)))
				Body.append("<div class=\"bookmark\"><a href=\"").append(Article.Path).append("\">").append(Entities.escape(Article.Title)).append("</a></div>");
		return Html("Bookmarks", Body.append("</div>").toString());
	}

	/**
	 * The stored articles whose title or description holds q (any case) and whose type is in
	 * doctypeid, newest (highest id) first, pgsz to a page, page pgnum.
	 */
	private String Search(Map<String, String> Query) throws IOException
	{
		String Q = Query.getOrDefault("q", "").toLowerCase();
		List<String> Types = Arrays.asList(Query.getOrDefault("doctypeid", "1;2;3").split(";"));
		int PageSize = Integer.parseInt(Query.getOrDefault("pgsz", "25"));
		int PageNum = Math.max(1, Integer.parseInt(Query.getOrDefault("pgnum", "1")));
		List<StoredArticle> Found = LoadArticles().stream()
			.filter(A -> Types.contains(String.valueOf(A.Type)))
			.filter(A -> A.Title.toLowerCase().contains(Q) || A.Description.toLowerCase().contains(Q))
			.sorted((A, B) -> B.Id - A.Id)
			.collect(Collectors.toList());
		int LastPage = Math.max(1, (Found.size() + PageSize - 1) / PageSize);
		StringBuilder Results = new StringBuilder();
		for (StoredArticle A : Found.subList(Math.min(Found.size(), (PageNum - 1) * PageSize), Math.min(Found.size(), PageNum * PageSize)))
		{
			String[] Author = Members.getOrDefault(A.Author, new String[] { "0", A.Author });
			Results.append("<div><div><div><div class=\"title\"><a href=\"").append(A.Path).append("\">").append(Entities.escape(A.Title))
				.append("</a></div><div class=\"author\"><a href=\"/script/Membership/View.aspx?mid=").append(Author[0]).append("\">")
				.append(Entities.escape(Author[1])).append("</a></div></div><div>").append(A.Type == 3 ? "Tip/Trick" : A.Type == 2 ? "Technical Blog" : "Article")
				.append("</div><div>").append(Entities.escape(A.Description)).append("</div></div></div>");
		}
		StringBuilder Navigation = new StringBuilder();
		for (int Page = 1; Page <= LastPage; Page++)
			Navigation.append("<a href=\"/search.aspx?q=").append(Entities.escape(Q)).append("&amp;pgnum=").append(Page).append("\">").append(Page).append("</a> ");
		return Html("Search", "<div class=\"results-pane\"><div>" + Found.size() + " results</div><div>" + Results
			+ "</div><div><div class=\"Navigation\">" + Navigation + "</div></div></div>");
	}

	/** Reads the site's articles: the pages under Articles/ and Tips/ with a canonical link. */
	List<StoredArticle> LoadArticles() throws IOException
	{
		List<StoredArticle> Articles = new ArrayList<>();
		for (String Section : new String[] { "Articles", "Tips" })
		{
			if (!Files.isDirectory(Root.resolve(Section)))
				continue;
			try (Stream<Path> Paths = Files.walk(Root.resolve(Section)))
			{
				for (Path PageFile : Paths.filter(P -> P.toString().endsWith(".html")).collect(Collectors.toList()))
				{
					Document Page = Jsoup.parse(PageFile.toFile(), "UTF-8");
					Element Canonical = Page.selectFirst("link[rel=canonical]");
					Matcher M = (Canonical == null ? null : ArticlePath.matcher(Canonical.attr("href")));
					if (M == null || !M.find())
						continue;
					StoredArticle Article = new StoredArticle();
					Article.Id = Integer.parseInt(M.group(2));
					Article.Title = Page.getElementsByTag("h1").first().text();
					Article.Type = (M.group(1).equals("Tips") ? 3 : Article.Title.contains("[Technical Blog]") ? 2 : 1);
					Article.Path = "/" + Root.relativize(PageFile).toString().replace(java.io.File.separatorChar, '/').replaceAll("\\.html$", "");
					Element Description = Page.selectFirst("meta[name=description]");
					Article.Description = (Description == null ? "" : Description.attr("content"));
					Element Author = Page.selectFirst(".author a");
					Article.Author = (Author == null ? "" : Author.text());
					Articles.add(Article);
				}
			}
		}
		return Articles;
	}

	/** A stored page or image: "/" is the home page, and ".html" may be left off. */
	private void SendFile(HttpExchange Exchange, String PathStr) throws IOException
	{
		Path PageFile = Root.resolve(PathStr.equals("/") ? "index.html" : PathStr.substring(1)).normalize();
		if (!Files.isRegularFile(PageFile))
			PageFile = PageFile.resolveSibling(PageFile.getFileName() + ".html");
		if (!PageFile.startsWith(Root) || !Files.isRegularFile(PageFile))
		{
			Send(Exchange, 404, Html("Not found", "<p>No such page.</p>"));
			return;
		}
		String Name = PageFile.getFileName().toString();
		String Type = (Name.endsWith(".html") ? "text/html; charset=utf-8" : Name.endsWith(".png") ? "image/png" : "application/octet-stream");
		Exchange.getResponseHeaders().add("Content-Type", Type);
		Send(Exchange, 200, Files.readAllBytes(PageFile));
	}

	private static String Html(String Title, String Body)
	{
		return "<!DOCTYPE html><html><head><title>" + Title + "</title></head><body>" + Body + "</body></html>";
	}

	private static void Send(HttpExchange Exchange, int Status, String Page) throws IOException
	{
		Exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		Send(Exchange, Status, Page.getBytes(StandardCharsets.UTF_8));
	}

	private static void Send(HttpExchange Exchange, int Status, byte[] Body) throws IOException
	{
		Exchange.sendResponseHeaders(Status, Body.length);
		try (OutputStream Out = Exchange.getResponseBody())
		{
			Out.write(Body);
		}
	}
}
