/*
 * Shows routes as text rows and highlights the row matching the selected route held by
 * RouteManager. setRoutes supplies the list. Each bind reads the current selection and compares
 * route ids: the matching row gets the selected background with white text, and every other row
 * gets the unselected background and the route text colour. The selection is read at bind time, so
 * a row's highlight changes only when it is bound again.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.routes_provider.models.Route;

import java.util.List;

import recycler.BaseAdapter;
import routes.RouteManager;

public class SelectedRouteAdapter extends BaseAdapter
{
    // -----------------------------------------------------------------------
    // Binding
    // -----------------------------------------------------------------------

    public void bindRoute(final RouteViewHolder holder, int position)
    {
        // The position indexes the routes list directly and must be below getItemCount.
        holder.bindRouteItem(routes.get(position), position);
    }

    // -----------------------------------------------------------------------
    // RouteViewHolder
    // -----------------------------------------------------------------------

    class RouteViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView routeText;

        public RouteViewHolder(View view)
        {
            super(view);
            // The row's text view serves as its whole visible content and as the target of
            // setupItemView.
            this.routeText = (TextView) view.findViewById(R.id.route_item_root);
        }

        void bindRouteItem(Route route, int position)
        {
            if (route != null)
            {

                // The application context is used only to resolve colours.
                TaxophoneApplication app = TaxophoneApplication.getApplication();
                // The selection is read again on every bind and not cached in the adapter.
                Route selectedRoute = RouteManager.getInstance().getSelectedRoute();

                this.routeText.setText(route.getName());

                if (selectedRoute != null)
                {
                    // Example: with selected id 7, the row whose route id is 7 gets the selected
                    // style and every other row the unselected style.
                    if (selectedRoute.getId() == route.getId())
                    {
                        this.routeText.setBackgroundResource(R.drawable.route_item_back_selected);
                        this.routeText.setTextColor(ContextCompat.getColor(app, R.color.white));
                    }
                    else
                    {
                        // Both branches set the background and the text colour explicitly, so a
                        // recycled row that was highlighted earlier is reset.
                        this.routeText.setBackgroundResource(R.drawable.route_item_back_unselected);
                        this.routeText.setTextColor(ContextCompat.getColor(app, R.color.route_item_text_color));
                    }
                }
                else
                {
                    // With no selected route, every row takes the unselected style.
                    this.routeText.setBackgroundResource(R.drawable.route_item_back_unselected);
                    this.routeText.setTextColor(ContextCompat.getColor(app, R.color.route_item_text_color));
                }

                // setupItemView is called only for non-null routes, after the styling is applied.
                setupItemView(SelectedRouteAdapter.RouteViewHolder.this.routeText, position);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_route, parent, false);
        return new RouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindRoute((RouteViewHolder) holder, position);
    }

    @Override
    public int getItemCount()
    {
        // A null list yields zero rows, so no bind runs before setRoutes.
        return routes != null
                ? routes.size()
                : 0;
    }

    public void setRoutes(List<Route> routes)
    {
        // Only the reference is stored and no change notification is sent here, so the caller must
        // notify the adapter to redraw the rows.
        this.routes = routes;
    }

    // -----------------------------------------------------------------------
    // Private fields
    // -----------------------------------------------------------------------

    private List<Route> routes;
}
