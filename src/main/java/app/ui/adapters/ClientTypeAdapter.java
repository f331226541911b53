/*
 * Feeds a RecyclerView with the client accounts passed to setClientList, mixing ordinary client
 * rows with action rows marked by special ids. getItemViewType turns each entry's id into a view
 * type, onCreateViewHolder inflates the layout for that type, and onBindViewHolder hands the
 * holder to bindClientView, which binds text, icons and selection styling from the shared
 * clientList. A client row equal to the client that ClientManager currently holds gets the accent
 * background and text colors. setClientList stores the list without calling notifyDataSetChanged
 * itself.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import recycler.BaseAdapter;

import client.ClientManager;

import java.util.ArrayList;
import java.util.List;

public class ClientTypeAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Null until setClientList runs; getItemViewType, getItemCount and bind each check for null,
     * so the adapter reports zero rows before a list is set.
     */
    private List<ClientInfo> clientList;

    /**
     * Kept for resolving colors and tinted drawables in the holders' binding code.
     */
    public ClientTypeAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ClientTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Types 1 and 2 both inflate layout_client_type_add_acc_view and differ only in the icon
        // and title set during binding; every other type uses layout_client_type_view.
        if(viewType == 1) {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_client_type_add_acc_view, parent, false);
        }else if(viewType == 2) {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_client_type_add_acc_view, parent, false);
        }else {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_client_type_view, parent, false);
        }
        return new ClientTypeViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        if(clientList != null){
            // Id -100 maps to type 1 and -200 to type 2; any other id, a null entry or a missing
            // list gives type 0, so an entry with id 42 becomes an ordinary client row.
            ClientInfo clientInfo = clientList.get(position);
            if(clientInfo != null){
                // Служебные элементы списка отмечены id -100 и -200
                switch (clientInfo.getId()){
                    case -100:
                        return 1;
                    case -200:
                        return 2;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindClientView((ClientTypeViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return clientList != null ? clientList.size() : 0;
    }

    public void setClientList(List<ClientInfo> newClientList) {
        // A null argument is replaced by an empty list, so after this call clientList is not null
        // and getItemCount returns 0 for it.
        this.clientList = newClientList != null ? newClientList : new ArrayList<>();
    }

    public void bindClientView(ClientTypeViewHolder holder, int position) {
        // The holder is marked non-recyclable before binding, so RecyclerView does not put it back
        // into its recycled pool.
        holder.setIsRecyclable(false);
        // For a valid entry bind calls setupItemView on root_view; the whole item view is then
        // passed to setupItemView as well, so both calls happen on each bind in that order.
        holder.bind(position);
        setupItemView(holder.itemView, position);
    }


    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView clientTypeName;
        private final TextView clientTypeDesc;
        private final ImageView fakeAccountImage;
        private final TextView fakeAccountTitle;
        private final TextView fakeAccountDesc;

        /**
         * Fixed at creation from getItemViewType: 0 for a client row, 1 or 2 for the action rows;
         * bind and the fake-account helpers branch on it.
         */
        private final int viewType;

        public ClientTypeViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            // All six ids are looked up whatever layout was inflated; findViewById returns null
            // for ids the inflated layout does not contain.
            rootView = itemView.findViewById(R.id.root_view);
            clientTypeName = itemView.findViewById(R.id.client_type_name);
            clientTypeDesc = itemView.findViewById(R.id.client_type_desc);
            fakeAccountImage = itemView.findViewById(R.id.fake_account_img);
            fakeAccountTitle = itemView.findViewById(R.id.fake_account_title);
            fakeAccountDesc = itemView.findViewById(R.id.fake_account_desc);
        }

        void bind(int position) {
            // A position outside the current list, or a null entry, leaves the row as inflated.
            if (ClientTypeAdapter.this.clientList != null &&
                    position >= 0 && position < ClientTypeAdapter.this.clientList.size()) {

                ClientInfo clientInfo = ClientTypeAdapter.this.clientList.get(position);
                // Read on every bind, so a change of the selected client only shows once the rows
                // are bound again.
                ClientInfo itemSelected = ClientManager.getInstance().getClientInfo();
                if (clientInfo != null) {
                    if(viewType == 0) {
                        bindClientType(clientInfo);
                        highlightSelected(clientInfo, itemSelected);

                        ClientTypeAdapter.this.setupItemView(rootView, position);
                    }else {
                        bindFakeAccountIcon();
                        bindFakeAccountTitle();
                        ClientTypeAdapter.this.setupItemView(rootView, position);
                    }
                }
            }
        }

        private void bindClientType(ClientInfo clientInfo) {
            clientTypeName.setText(clientInfo.getName());
            // ENTITY clients get the entity label; any other type gets the family message when the
            // client has employees or is a family account for a simple user, and the individual
            // label otherwise.
            switch (clientInfo.getClientType()) {
                case ENTITY:
                    clientTypeDesc.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                default:
                    if (clientInfo.hasEmployees() || clientInfo.isFamilyAccountForSimpleUser()) {
                        clientTypeDesc.setText(R.string.nav_item_favorites_family_msg);
                    } else {
                        clientTypeDesc.setText(R.string.activity_balance_item_client_type_individual);
                    }
                    break;
            }
        }

        private void highlightSelected(ClientInfo clientInfo, ClientInfo itemSelected) {
            // With no selected client neither style is applied and the row keeps its layout's
            // background and colors. Matching uses ClientInfo.equals, so it depends on how that
            // class defines equality.
            if (itemSelected != null) {
                if (itemSelected.equals(clientInfo)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);
                    clientTypeName.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    clientTypeDesc.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);
                    clientTypeName.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                    clientTypeDesc.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                }
            }
        }

        private void bindFakeAccountIcon() {
            // Type 1 shows the ic_add_family icon and type 2 the
            // ic_pre_screen_position_pin_edit_default icon, both tinted with the toolbar action
            // color; a missing image view is skipped.
            if(viewType == 1){
                if(fakeAccountImage != null) {
                    fakeAccountImage.setImageDrawable(BitmapUtils.getTintedDrawable(context,
                            R.drawable.ic_add_family, R.color.auth_view_toolbar_action_color));
                }
            }else if(viewType == 2){
                if(fakeAccountImage != null) {
                    fakeAccountImage.setImageDrawable(BitmapUtils.getTintedDrawable(context,
                            R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
                }
            }
        }

        private void bindFakeAccountTitle() {
            // The title depends on the type, while the description is the family message for both
            // action rows; bind never calls this for type 0.
            if(viewType == 1){
                fakeAccountTitle.setText(R.string.favorite_addr_activity_new_addr_add);
            }else if(viewType == 2){
                fakeAccountTitle.setText(R.string.sp_trans_incorrect_time_hint_btn_msg);
            }
            fakeAccountDesc.setText(R.string.nav_item_favorites_family_msg);
        }
    }
    
}
