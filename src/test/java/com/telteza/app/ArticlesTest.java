/*
 * Robolectric tests that drive ArticleListActivity and ArticleDetailActivity against the Stubs
 * data, started once per class. The list test covers the category chips, waterfall paging and a
 * chip tap that arrives while a page is loading. The detail test covers body rendering, the inline
 * image, attachments, related articles and guesses. Expected values are computed from Stubs.data
 * and Stubs.titlesBy rather than written out, and private fields are read through HomeTest.field.
 */
package com.telteza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Jobs 13 and 14: the article list with its category chips, and an article's page. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    @BeforeClass public static void stubs() throws Exception { Stubs.start(); }

    /**
     * Titles of every card in both waterfall columns, column A first; because cards are spread
     * over two columns, the tests compare them as sets.
     */
    static List<String> cards(ArticleListActivity a) {
        List<String> out = HomeTest.titles(a.findViewById(R.id.wfColA));
        out.addAll(HomeTest.titles(a.findViewById(R.id.wfColB)));
        return out;
    }

    @Test public void chipsPickACategoryAndTheWaterfallPages() {
        ArticleListActivity a = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        LinearLayout chips = a.findViewById(R.id.chips);
        // Waits until the chips are built and the first 20-card page is in place.
        Stubs.until(() -> chips.getChildCount() > 0 && cards(a).size() == 20);
        assertEquals(Arrays.asList("全部", "影评", "资讯", "幕后"), MoviesTest.texts(chips));
        // The first page is the 20 newest articles by createdAt.
        assertEquals(new HashSet<>(Stubs.titlesBy("articles", "createdAt").subList(0, 20)), new HashSet<>(cards(a)));
        assertEquals("热文", HomeTest.text(a, R.id.title));
        NestedScrollView scroll = a.findViewById(R.id.scroll);
        // Every poll scrolls to the bottom again, so the next page keeps being requested until 30
        // cards show.
        Stubs.until(() -> { scroll.scrollTo(0, scroll.getChildAt(0).getBottom()); return cards(a).size() == 30; });

        // The chip is tapped while the next page is still out: that reply is dropped and the category loads.
        assertTrue(HomeTest.<Boolean>field(a, "busy"));
        // Chip 1 is 影评; the title changes at once, before any reply arrives.
        chips.getChildAt(1).performClick();
        assertEquals("影评", HomeTest.text(a, R.id.title));
        // Only the 影评 articles remain, 10 of them, and no cards come from the dropped page.
        Stubs.until(() -> cards(a).size() == 10);
        List<String> reviews = new ArrayList<>();
        for (JSONObject o : Stubs.data("articles")) if (o.optString("category").equals("影评")) reviews.add(o.optString("title"));
        assertEquals(new HashSet<>(reviews), new HashSet<>(cards(a)));

        ((LinearLayout) a.findViewById(R.id.wfColA)).getChildAt(0).performClick();
        // The tap on the first card opened the detail screen with a positive article id.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getIntExtra("id", 0) > 0);
    }

    @Test public void articlePageShowsBodyAttachmentsRelatedAndGuesses() {
        // The third stub article is used; the checks below need it to have a body image, a
        // download and other articles in its category.
        JSONObject art = Stubs.data("articles").get(2);
        Intent in = new Intent().putExtra("id", art.optInt("id"));
        ArticleDetailActivity a = Robolectric.buildActivity(ArticleDetailActivity.class, in).setup().get();
        RecyclerView guess = a.findViewById(R.id.rvGuess);
        // Nine guesses are the sign that the page has finished loading.
        Stubs.until(() -> guess.getAdapter().getItemCount() == 9);
        assertEquals(art.optString("title"), HomeTest.text(a, R.id.title));
        // Meta begins with the category and the createdAt date joined by ' · '.
        assertTrue(HomeTest.text(a, R.id.meta).startsWith(art.optString("category") + " · " + Util.date(art.optLong("createdAt"))));
        TextView content = a.findViewById(R.id.content);
        assertTrue(content.getText().toString().contains("第1段"));
        // The body's paragraph text is shown, but the text var x must not appear.
        assertFalse(content.getText().toString().contains("var x"));
        // Exactly one body image is turned into an ImageSpan.
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
        Drawable inline = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class)[0].getDrawable();
        // A width above 1 means the loaded image has replaced the initial drawable.
        Stubs.until(() -> inline.getBounds().width() > 1);
        Bitmap shown = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        inline.draw(new Canvas(shown));
        // Robolectric describes a bitmap by what was drawn on it, so an unchanged description
        // would mean nothing was drawn.
        assertNotEquals("the loaded image is drawn", "Bitmap (64 x 64)", shadowOf(shown).getDescription());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cover).getVisibility());

        LinearLayout attach = a.findViewById(R.id.attachBox);
        assertEquals(View.VISIBLE, attach.getVisibility());
        // The first file row is child 1 of attachBox.
        TextView file = (TextView) attach.getChildAt(1);
        assertEquals("📎 " + art.optJSONArray("downloads").optJSONObject(0).optString("name"), file.getText().toString());
        file.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download url is opened through ACTION_VIEW as Api.BASE followed by the stored url.
        assertEquals(Api.BASE + art.optJSONArray("downloads").optJSONObject(0).optString("url"), view.getDataString());

        List<String> related = new ArrayList<>();
        // Related articles share the category, exclude this one, and keep the stub data's order.
        for (JSONObject o : Stubs.data("articles")) if (o.optString("category").equals(art.optString("category")) && o.optInt("id") != art.optInt("id")) related.add(o.optString("title"));
        assertEquals(related.get(0), HomeTest.text(a, R.id.relatedHeroTitle));
        // The first related article fills the hero, and the next five fill the list.
        assertEquals(related.subList(1, 6), HomeTest.titles(a.findViewById(R.id.rvRelated)));
        a.findViewById(R.id.relatedHero).performClick();
        assertEquals(ArticleDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.guessTitle).getVisibility());
    }
}
