/*
 * Pages through a guide with a fixed number of pages, making one PageFragment per position and
 * storing only the position in the fragment's arguments. The renderer is not kept with the
 * fragment, so instantiateItem gives it to each page the pager hands back, including fragments
 * restored from saved state. A page binds once it has both a view and a renderer, whichever comes
 * last. Binding fills the step text, title and description through the renderer, then loads the
 * step's image from GuidesProvider or hides the progress bar when there is none.
 */
package adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.guides.GuidesView;

import guidesdata.GuidesProvider;

/** The guide's pages, one step each, drawn by the renderer the screen gives. */
public class GuidesPagerAdapter extends FragmentStatePagerAdapter {

    private final GuidesView.GuideItemRenderer renderer;
    /**
     * Set once at construction; the adapter never changes it, so a different page count needs a
     * new adapter.
     */
    private final int count;

    public GuidesPagerAdapter(GuidesView.GuideItemRenderer renderer, FragmentManager fragmentManager, int count) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed;
        // neighbouring pages go no further than started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.renderer = renderer;
        this.count = count;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(position);
    }

    /** Pages made again by the system after a restart get the renderer too. */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The base class may return a fragment the FragmentManager already held rather than one
        // from getItem, which is why the renderer is set here and not in getItem.
        Object page = super.instantiateItem(container, position);
        if (page instanceof PageFragment) {
            ((PageFragment) page).setRenderer(renderer);
        }
        return page;
    }

    @Override
    public int getCount() {
        return count;
    }

    /** One step: the picture (with its loading progress), the step number, title and description. */
    public static class PageFragment extends Fragment {
        private static final String ARG_POSITION = "position";

        @Nullable
        private GuidesView.GuideItemRenderer renderer;

        static PageFragment newInstance(int position) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_POSITION, position);
            fragment.setArguments(args);
            return fragment;
        }

        void setRenderer(GuidesView.GuideItemRenderer renderer) {
            this.renderer = renderer;
            // setRenderer can run before or after the view exists: with a view it binds at once,
            // otherwise onViewCreated binds later.
            if (getView() != null) {
                bind(getView());
            }
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_guide_page, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            bind(view);
        }

        private void bind(View view) {
            // A page with no renderer yet shows the bare layout until setRenderer binds it.
            if (renderer == null) {
                return;
            }
            // Missing arguments fall back to page 0.
            int position = getArguments() != null ? getArguments().getInt(ARG_POSITION) : 0;
            ((TextView) view.findViewById(R.id.guide_step)).setText(renderer.getStepText(position));
            renderer.bindTitle(position, view.findViewById(R.id.guide_title));
            renderer.bindDescription(position, view.findViewById(R.id.guide_description));
            GuidesProvider.Guide guide = GuidesProvider.getInstance().getGuide(position);
            ImageView image = view.findViewById(R.id.guide_image);
            ProgressBar progress = view.findViewById(R.id.guide_progress);
            // Only a non-empty image URL starts a load; otherwise the progress bar is hidden so it
            // does not stay on screen.
            if (guide != null && guide.getImageUrl() != null && !guide.getImageUrl().isEmpty()) {
                renderer.loadImage(guide.getImageUrl(), image, progress, true);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }
}
