/*
 * Robolectric tests that start the picture viewer with a "url" extra, made of the tapped picture's
 * address optionally followed by ";" and an ImageList, and then check the pager's page count, its
 * "n/m" index label and the address of the page on screen. The third test instead builds a forum
 * post with Html.fromHtml and ThreadTagHandler, clicks one of its picture spans and checks that
 * the image pager opens at that picture. The helper shown finds the page on screen, and shownUrl
 * reads its address.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.third.imageviewer.ImagePagerActivity;
import com.netease.gameservice.ui.activity.ImageViewerActivity;
import com.netease.gameservice.util.ThreadTagHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Viewing pictures: the viewer of the "ImageList" links, and the pager of a forum post's images. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewingJobTest {
    /**
     * Three distinct addresses, so the order of a list and the page it opens at can be read back
     * from the address that is shown.
     */
    private static final String A = "http://images.example/dyn/a.png", B = "http://images.example/dyn/b.png",
            C = "http://images.example/dyn/c.png";

    /**
     * Pages sit side by side in the pager, so the one on screen is the child whose left edge
     * equals the pager's scrollX, matched by position rather than by child index; with none
     * aligned it gives null.
     */
    private static NetworkImageView shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (NetworkImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String shownUrl(ViewPager pager) {
        return shown(pager).getImageURL();
    }

    private static Intent viewer(AppHost host, String url) {
        return new Intent(host.getApp(), ImageViewerActivity.class).putExtra("url", url);
    }

    @Test
    public void aTappedPictureOfAListOpensAtItsPlaceAndPagesOnUntilATapCloses() {
        AppHost host = new AppHost();
        // as a GM's dynamic list opens it when its second picture is tapped
        host.start(viewer(host, B + ";ImageList=" + A + "," + B + "," + C));
        ViewPager pager = (ViewPager) host.find("image_viewer_pager");
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("2/3", ((TextView) host.find("image_viewer_index")).getText().toString());
        assertEquals(B, shownUrl(pager));

        // Passing false jumps without a scroll animation, and run(300) lets the clock move on so
        // the label updates to "3/3".
        pager.setCurrentItem(2, false);
        host.run(300);
        assertEquals("3/3", ((TextView) host.find("image_viewer_index")).getText().toString());
        assertEquals(C, shownUrl(pager));

        shown(pager).performClick(); // a tap on the picture
        host.settle();
        // After the tap the viewer is finished, so either no activity is current or the current
        // one is another screen.
        assertTrue(host.current() == null || !(host.current() instanceof ImageViewerActivity));
    }

    @Test
    public void theImageListOfAPageAddressIsDecodedAndAPictureWithoutListStandsAlone() {
        AppHost host = new AppHost();
        // a news page answers its picture's tap with a link whose list is URL-encoded
        host.start(viewer(host, C + ";http://news.example/x?ImageList=" + A.replace(":", "%3A").replace("/", "%2F")
                + "," + C.replace(":", "%3A").replace("/", "%2F")));
        ViewPager pager = (ViewPager) host.find("image_viewer_pager");
        assertEquals("2/2", ((TextView) host.find("image_viewer_index")).getText().toString());
        assertEquals(C, shownUrl(pager));
        host.back();

        // the GM chat's avatar: "url;ImageList=url"; a bare url is one picture too
        for (String url : new String[] {A + ";ImageList=" + A, A}) {
            host.start(viewer(host, url));
            assertEquals("1/1", ((TextView) host.find("image_viewer_index")).getText().toString());
            assertEquals(A, shownUrl((ViewPager) host.find("image_viewer_pager")));
            host.back();
        }
    }

    @Test
    public void aForumPostsPictureOpensThePagerAtItAmongThePostsFullSizePictures() {
        AppHost host = new AppHost();
        host.start(viewer(host, A));
        // Each image gets a 10x10 ColorDrawable, so the spans have a size without any loading from
        // the network.
        Html.ImageGetter getter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                ColorDrawable d = new ColorDrawable();
                d.setBounds(0, 0, 10, 10);
                return d;
            }
        };
        // a post as the forum sends it: two pictures (one by its thumbnail) and a smiley
        Spanned post = Html.fromHtml("<p>look<img src=\"" + A + "\">and<img src=\"http://images.example/dyn/b.png.thumb.jpg\">"
                + "<img src=\"http://images.example/smiley/1.gif\"></p>", getter, new ThreadTagHandler(host.current()));
        ClickableSpan[] pictures = post.getSpans(0, post.length(), ClickableSpan.class);
        assertEquals(2, pictures.length);
        // The second picture span is clicked, so the pager opens at it: "2/2".
        pictures[1].onClick(null);
        host.settle();

        assertEquals(ImagePagerActivity.class, host.current().getClass());
        assertEquals("2/2", ((TextView) host.find("image_pager_index")).getText().toString());
        ViewPager pager = (ViewPager) host.find("image_pager_pager");
        assertEquals(B, shownUrl(pager));
        pager.setCurrentItem(0, false);
        host.run(300);
        assertEquals("1/2", ((TextView) host.find("image_pager_index")).getText().toString());
        assertEquals(A, shownUrl(pager));
    }
}
