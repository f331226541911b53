/*
 * Places SearchLayout in a bare AppCompatActivity and registers a callback that filters three
 * street names by a case-insensitive prefix. The test types a query, waits until the result list
 * shows the callback's matches, then clicks one. It checks that the pick reaches onItemSelected
 * and fills the input. runUntil pumps the main looper because the results and the pick land after
 * the typing and the click.
 */
package ru.alneria.sdk.directory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The map SDK's search layout on its stand-in: the host's results for a typed query shown, one picked. */
@RunWith(RobolectricTestRunner.class)
public class SearchLayoutTest {

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 150 rounds with a 20 ms sleep each, about 3 s in all, and the loop stops early
        // once done holds. A time out fails nothing here; the assertions that follow report it.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs any task queued during the final round before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheHostsResultsAndTellsThePick() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The app theme is set on the activity before setup runs its lifecycle.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        SearchLayout search = new SearchLayout(activity, new SearchOptions("Where to?"));
        activity.setContentView(search);
        List<String> streets = Arrays.asList("Tverskaya 1", "Tverskaya 7", "Arbat 10");
        List<String> picked = new ArrayList<>();
        search.addSearchViewCallback(new SearchViewCallback() {
            @Override
            public List<String> onQuery(String query) {
                List<String> found = new ArrayList<>();
                for (String street : streets) {
                    // Both sides are lowercased, so "tver" matches "Tverskaya 1" and "Tverskaya 7"
                    // but not "Arbat 10", giving the two rows waited for below.
                    if (street.toLowerCase().startsWith(query.toLowerCase())) {
                        found.add(street);
                    }
                }
                return found;
            }

            @Override
            public void onItemSelected(String item) {
                picked.add(item);
            }

            @Override
            public void onSearchClosed() {
            }
        });
        Thread.sleep(200);

        search.getSearchInputView().setText("tver");
        RecyclerView results = search.findViewById(R.id.dgis_search_results_view);
        runUntil(() -> results.getChildCount() == 2);
        assertEquals("Where to?", String.valueOf(search.getSearchInputView().getHint()));
        assertEquals(2, results.getChildCount());

        ((TextView) results.getChildAt(1)).performClick();
        // The click on the second row must put "Tverskaya 7" in the input, so the test waits for
        // that text.
        runUntil(() -> "Tverskaya 7".equals(String.valueOf(search.getSearchInputView().getText())));
        // Exactly one entry shows that the callback was told of the pick once.
        assertEquals(Arrays.asList("Tverskaya 7"), picked);
        assertEquals("Tverskaya 7", String.valueOf(search.getSearchInputView().getText()));
    }
}
