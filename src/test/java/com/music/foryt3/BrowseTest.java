package com.music.foryt3;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.music.foryt3.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing and searching, from the start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** The music videos of stubs/data whose title holds the word, as the server's search finds them. */
    private static List<String> musicTitles(String word) throws Exception {
        List<String> titles = new ArrayList<>();
        JSONArray videos = AppRun.data("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            if ("10".equals(video.getString("categoryId")) && video.getString("title").toLowerCase().contains(word)) {
                titles.add(video.getString("title"));
            }
        }
        return titles;
    }

    private static Activity search(String query) {
        Activity activity = AppRun.launch(0);
        activity.findViewById(R.id.icon).performClick();
        AppRun.tap(activity.getWindow().getDecorView(), "SEARCH");
        AutoCompleteTextView input = activity.findViewById(R.id.auto_text);
        input.requestFocus();
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return activity;
    }

    @Test
    public void searchShowsTheMatchingTitlesFromTheServer() throws Exception {
        final Activity activity = search("love");
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.layout_search_main).getVisibility() == View.VISIBLE, 20000));
        List<String> expected = musicTitles("love");
        ListView tracks = activity.findViewById(R.id.listview_track);
        assertEquals(Math.min(20, expected.size()), tracks.getAdapter().getCount());
        for (int i = 0; i < tracks.getAdapter().getCount(); i++) {
            String title = ((VideoObject) tracks.getAdapter().getItem(i)).getTitle();
            assertTrue(title, expected.contains(title));
        }
    }
}
