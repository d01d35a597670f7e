/*
 * Checks, without any activity, the Api and Movie rules the screen tests rely on. These cover how
 * addresses are built, encoded, made absolute and routed through the image relay, and how server
 * errors and unknown play links surface. They also cover how Movie.from filters episodes and
 * sources and which categories each Api call returns. Each test either calls the stub server or
 * parses literal JSON directly.
 */
package com.telteza.app;

import static org.junit.Assert.*;

import com.telteza.app.model.Category;
import com.telteza.app.model.Movie;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: addresses, error paths, parsing and category choice. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @BeforeClass public static void stubs() throws Exception { Stubs.start(); }

    @Test public void urlSkipsEmptyValuesEncodesValuesAndDropsATrailingKey() {
        // Pairs with an empty or null value (a and n) are skipped. Values are form-encoded, so a
        // space becomes + and & becomes %26, and the trailing key with no value is dropped. An
        // empty address gives the bare /api/hls path.
        assertEquals(Api.BASE + "/x?b=1&q=a+b%26c", Api.url("/x", "a", "", "b", "1", "n", null, "q", "a b&c", "dangling"));
        assertEquals(Api.BASE + "/api/hls", Api.proxied(""));
    }

    @Test public void absoluteAndImageAddresses() throws Exception {
        // Relative paths are joined to BASE with or without a leading slash, and protocol-relative
        // or http addresses both come back as https.
        assertEquals("", Api.absolute(""));
        assertEquals(Api.BASE + "/img/a.png", Api.absolute("/img/a.png"));
        assertEquals(Api.BASE + "/img/a.png", Api.absolute("img/a.png"));
        assertEquals("https://cdn.example/a.png", Api.absolute("//cdn.example/a.png"));
        assertEquals("https://cdn.example/a.png", Api.absolute("http://cdn.example/a.png"));
        assertEquals(Api.BASE + "/img/a.png", Api.imgUrl("/img/a.png"));
        // Site addresses pass through imgUrl unchanged, foreign ones go through /api/img with the
        // absolute https address URL-encoded, and null gives an empty string.
        String proxied = Api.BASE + "/api/img?url=" + URLEncoder.encode("https://cdn.example/a.png", "UTF-8");
        assertEquals(proxied, Api.imgUrl("//cdn.example/a.png"));
        assertEquals("", Api.imgUrl(null));
    }

    @Test public void errorsKeepTheSitesWord() throws Exception {
        try { Api.movieDetail(9999); fail(); } catch (Exception e) {
            // The error text keeps both the HTTP status and the server's own message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 404 ") && e.getMessage().contains("movie not found"));
        }
        // An unknown play path fails with the server's own words, while a known one resolves to
        // its media file.
        try { Api.resolve("/play/9999/1"); fail(); } catch (Exception e) { assertEquals("unknown address", e.getMessage()); }
        assertEquals(Api.BASE + "/media/21-2.wav", Api.resolve("/play/21/2"));
    }

    @Test public void movieDropsEmptyEpisodesAndSourcesAndFallsBackToTheFirstSource() throws Exception {
        Movie m = Movie.from(new JSONObject("{\"id\":1,\"rating\":\"x\",\"sources\":[{\"name\":\"空\",\"episodes\":[{\"name\":\"a\",\"url\":\"\"}]},"
                + "{\"name\":\"B\",\"episodes\":[{\"name\":\"1\",\"url\":\"/p/1\"},{\"name\":\"2\"},\"bad\"]},{\"name\":\"C\",\"episodes\":[{\"name\":\"9\",\"url\":\"/p/9\"}]}]}"));
        // The non-numeric rating becomes 0, and source 空 is dropped because its only episode has
        // an empty url. In B, the url-less episode and the non-object entry are dropped, leaving
        // one episode, and currentEpisodes takes it from the first kept source.
        assertEquals(0, m.rating, 0);
        assertEquals(Arrays.asList("B", "C"), Arrays.asList(m.sources.get(0).name, m.sources.get(1).name));
        assertEquals(1, m.currentEpisodes().size());
        assertEquals("/p/1", m.currentEpisodes().get(0).url);
        // Top-level episodes take precedence over those of any source, and an empty object gives
        // an empty episode list.
        Movie top = Movie.from(new JSONObject("{\"episodes\":[{\"name\":\"t\",\"url\":\"/t\"}],\"sources\":[{\"name\":\"S\",\"episodes\":[{\"url\":\"/s\"}]}]}"));
        assertEquals("/t", top.currentEpisodes().get(0).url);
        assertTrue(Movie.from(new JSONObject("{}")).currentEpisodes().isEmpty());
    }

    static List<String> names(List<Category> l) {
        List<String> out = new ArrayList<>();
        for (Category c : l) out.add(c.name);
        return out;
    }

    @Test public void categoriesAreChosenByTypeParentAndCounts() throws Exception {
        assertEquals(Arrays.asList("电影", "电视剧", "综艺", "短剧"), names(Api.vodTop()));
        // Sub-categories are found by their parent's name; an article category and an unknown name
        // both give none.
        assertEquals(Arrays.asList("动作片", "喜剧片", "科幻片"), names(Api.subCategories("电影")));
        assertTrue(Api.subCategories("影评").isEmpty());
        assertTrue(Api.subCategories("没有这个").isEmpty());
        assertEquals(Arrays.asList("影评", "资讯", "幕后"), names(Api.artCategories()));
        assertEquals("短剧", Api.shortCategory().name);
    }
}
