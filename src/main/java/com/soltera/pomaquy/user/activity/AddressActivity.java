/*
 * Shows a list of regions under one parent id and saves the region the user picks as their
 * address. The rows come from DataManager.getCitiesByParentId. Tapping a province row opens
 * another instance of this screen for result with request code 100; tapping any other row posts
 * that region's code to the server. On success the level sets RESULT_OK and finishes. Each parent
 * level then gets RESULT_OK in onActivityResult and finishes too, so the whole chain of levels
 * unwinds. The province name travels in the intent and is put in front of the chosen name to form
 * the address string sent to observers.
 */
package com.soltera.pomaquy.user.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.BaseListAdapter;
import com.soltera.pomaquy.activitys.BaseActivity;
import com.soltera.pomaquy.cache.DataManager;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.member.CityInfo;
import com.soltera.pomaquy.user.obserber.UserObserverIml;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DesCrypto;
import com.soltera.pomaquy.view.decoration.DividerDecoration;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity {

    private RecyclerView listView;
    private AddressAdapter adapter;
    private int cityId;
    private String province;
    private boolean loading = false;
    private int cardElevation ;

    /**
     * One click handler shared by every row. The row's CityInfo comes from the view tag set in
     * CityViewHolder.bind. A province opens a deeper level, with its stripped name carried as that
     * level's province; any other region is saved directly.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CityInfo info = (CityInfo) view.getTag();
            if (info != null) {
                if (info.province) {
                    startForResult(AddressActivity.this,info.id, CityInfo.stripAdminSuffix(info.name));
                } else {
                    submitAddress(info);
                }
            }
        }
    };

    /**
     * Opens a deeper level with request code 100. onActivityResult matches that code so this level
     * closes too when the child reports RESULT_OK.
     */
    public static void startForResult(Activity activity, int _id, String province) {
        Intent intent = new Intent();
        intent.putExtra("_id", _id);
        intent.putExtra("_province", province);
        intent.setClass(activity, AddressActivity.class);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Opens the top level without expecting a result and without a province extra, so province
     * stays null at that level.
     */
    public static void start(Context context, int _id) {
        Intent intent = new Intent();
        intent.putExtra("_id", _id);
        intent.setClass(context, AddressActivity.class);
        context.startActivity(intent);

    }

    /**
     * The address string is built before the request, as province plus a space plus the stripped
     * name; for example "Alpha" and "Beta" give "Alpha Beta". Only the region code is sent. It is
     * passed through DesCrypto.encrypt with the device identifier as first argument, and the
     * identifier itself goes along unencrypted.
     */
    private void submitAddress(final CityInfo info) {
        String imei = CommonUtils.getDeviceIdentifier(context);
        final String address = province + " " + CityInfo.stripAdminSuffix(info.name);
        FormBody body = new FormBody.Builder()
                .add("data", DesCrypto.encrypt(imei, String.valueOf(info.code)))
                .add("imei", imei).build();
        Request request = new Request.Builder().post(body).url(ApiUrls.MODIFY_ADDRESS_URL).build();
        HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this off the main thread, so the toast goes through showToast,
                // which posts to the UI thread.
                showToast(context.getString(R.string.msg_motify_faild));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on the callback thread; only the UI work is posted
                // back below.
                String res = response.body().string();
                try {
                    final JSONObject json = new JSONObject(res);
                    // All three keys must be present. A missing one throws JSONException and ends
                    // in the generic failure toast.
                    final boolean success = json.getBoolean("status");
                    final int code = json.getInt("code");
                    final String msg = json.getString("msg");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success, observers get the new address and RESULT_OK is set
                            // before finishing, which is what lets the parent levels close.
                            if (success) {
                                Toast.makeText(context, R.string.msg_motify_success, Toast.LENGTH_SHORT).show();
                                UserObserverIml.getInstance().motifyAddress(address);
                                setResult(Activity.RESULT_OK);
                                closeLevel();
                            } else if (code == 10001) {
                                Toast.makeText(context, R.string.msg_login_expired, Toast.LENGTH_SHORT).show();
                                UserManager.onLoginExpired(AddressActivity.this);
                                closeLevel();
                            } else {
                                // Any other failure only shows the server's message, and the list
                                // stays open for another pick.
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(context.getString(R.string.msg_motify_faild));
                }
            }
        });
    }

    /**
     * Closes this level once an area has been saved (or the login has expired), so each level
     * above, getting RESULT_OK, closes too and the user is back on the profile.
     */
    private void closeLevel() {
        finish();
    }

    /**
     * Wraps Toast in runOnUiThread so network callback threads can call it.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a child started by startForResult (code 100) that returned RESULT_OK closes this
        // level. Going back from a child returns the default RESULT_CANCELED and keeps this list
        // showing.
        if (requestCode == 100 && resultCode == RESULT_OK){
            closeLevel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        // Defaults to 0 when the extra is missing, and that 0 is then passed as the parent id for
        // the query in onPostCreate.
        cityId = getIntent().getIntExtra("_id", 0);
        province = getIntent().getStringExtra("_province");
        // A 1 dp elevation in pixels, given only to the card at the footer-matching position.
        cardElevation = CommonUtils.dpToPx(getBaseContext(),1);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        setTitle(R.string.msg_mine_address);
        super.onPostCreate(savedInstanceState);
        listView = (RecyclerView) findViewById(R.id.listview);
        listView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new AddressAdapter(context, listView);
        DividerDecoration itemDecoration = new DividerDecoration.Builder(context)
                .setMargins(0, 0)
                .setColor(ContextCompat.getColor(context, R.color.color_diver))
                .setHeight(1)
                .build();
        itemDecoration.setEnabled(true);
        listView.addItemDecoration(itemDecoration);
        listView.setAdapter(adapter);
        // Items load synchronously from DataManager once the adapter is attached.
        adapter.setItems(DataManager.getInstance(context).getCitiesByParentId(cityId));
    }

    /**
     * Adapter with both header and footer rows turned on around the region items.
     */
    private class AddressAdapter extends BaseListAdapter<CityInfo> {

        public AddressAdapter(Context context, RecyclerView listView) {
            super(context, listView);
            setHeaderEnabled(true);
            setFooterEnabled(true);
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_address_layout, parent, false);
            return new CityViewHolder(view);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof CityViewHolder) {
                ((CityViewHolder) holder).bind(getItem(position), position);
            }
        }

        /**
         * True when position equals the item count; for example, with 5 items only position 5
         * matches. bind gives that card the elevation and every other card 0.
         */
        public boolean isFooterPosition(int position){
            return items.size() == position;
        }

        @Override
        public RecyclerView.ViewHolder createHeaderViewHolder() {
            // The header is inflated without a parent, and its divider line is forced visible.
            View header = View.inflate(context, R.layout.head_list_margin_layout, null);
            header.findViewById(R.id.view_div_line).setVisibility(View.VISIBLE);
            return new HeaderViewHolder(header);
        }

        /**
         * Overrides holder creation so the footer uses item_city_foot_layout; every non-header,
         * non-footer type goes to createItemViewHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            RecyclerView.ViewHolder holder;
            switch (type) {
                case TYPE_HEADER:
                    holder = createHeaderViewHolder();
                    break;
                case TYPE_FOOTER:
                    View footer = LayoutInflater.from(context).inflate(R.layout.item_city_foot_layout, parent, false);
                    holder = new FooterViewHolder(footer);
                    break;
                default:
                    holder = createItemViewHolder(parent, type);
                    break;
            }
            return holder;
        }

    }

    private class CityViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        CardView cardView ;

        public CityViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            cardView = (CardView)itemView.findViewById(R.id.card_view);
        }

        /**
         * The tag and listener are set on every bind because holders are recycled across rows. The
         * elevation is set to 0 explicitly for the same reason.
         */
        public void bind(CityInfo info ,int position) {
            nameView.setText(info.name);
            itemView.setTag(info);
            itemView.setOnClickListener(itemClickListener);
            cardView.setCardElevation(adapter.isFooterPosition(position)?cardElevation:0);
        }
    }

    /**
     * Holder for the footer view; it binds no data.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
