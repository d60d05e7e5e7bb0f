// Stand-in for the user's web browser on the club stand-in's sign-in page, for scripted runs and tests:
// it opens the page, fills in its form and submits it, then follows the club's redirect back to the
// plug-in's loopback callback, as a browser would. Run with the JDK's source launcher:
//   java stubs/browser/SignInBrowser.java [name email] <url>
// and give it to the host as its browser: -Dcysara.host.browser="java <path>/SignInBrowser.java Ada ada@example.org"
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInBrowser {
    public static void main(String[] args) throws Exception {
        URI page = URI.create(args[args.length - 1]);
        String name = args.length >= 3 ? args[0] : "Ada";
        String email = args.length >= 3 ? args[1] : "ada@example.org";
        HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
        HttpResponse<String> shown = http.send(HttpRequest.newBuilder(page).GET().build(), HttpResponse.BodyHandlers.ofString());
        Matcher redirect = Pattern.compile("name=\"redirect_uri\" value=\"([^\"]*)\"").matcher(shown.body());
        if (shown.statusCode() != 200 || !redirect.find()) {
            System.err.println("browser: no sign-in form at " + page + " (HTTP " + shown.statusCode() + ")");
            System.exit(1);
        }
        // Unlike a browser, this decodes only these three entities.
        String form = "redirect_uri=" + encode(redirect.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
            + "&name=" + encode(name) + "&email=" + encode(email);
        HttpResponse<String> sent = http.send(HttpRequest.newBuilder(page.resolve("/auth/cysara"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        String back = sent.headers().firstValue("Location").orElse(null);
        if (back == null) {
            System.err.println("browser: the club did not sign in (HTTP " + sent.statusCode() + ")");
            System.exit(1);
        }
        // A relative Location throws here, where a browser would resolve it against the form's
        // URL.
        HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(back)).GET().build(), HttpResponse.BodyHandlers.ofString());
        System.err.println("browser: signed in as " + name + "; the callback answered HTTP " + reply.statusCode());
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
