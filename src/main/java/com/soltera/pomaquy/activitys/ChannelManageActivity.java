/*
 * Lets the user edit the channel tabs in two four-column grids: the user's channels, drawn by
 * ChannelEditAdapter on a copy of the application's list, and the other channels, drawn by
 * LabelAddAdapter. The adapters report back through LabelListener: a label moved between the grids
 * arrives in onLabelChanged, a tap on a channel in onLabelClick, and a change of edit mode in
 * onSelect. Every way out passes through finish, so sendResult runs once. It saves and pushes only
 * when the channel adapter reports a change, and it always publishes the tab position to show.
 */
package com.soltera.pomaquy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.Observers.ActivitySubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.adapter.ChannelEditAdapter;
import com.soltera.pomaquy.adapter.LabelAddAdapter;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.LabelListener;
import com.soltera.pomaquy.loader.HttpClientHolder;
import com.soltera.pomaquy.member.LabelInfo;
import com.soltera.pomaquy.member.PosInfo;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Channel management: the user's channels (reordered by dragging, removed in edit mode) and the
 * other channels (a tap adds one). On leaving, a change is saved, pushed to the server and sent
 * to the recommend tab as a PosInfo under OBSERVER_KEY.
 */
public class ChannelManageActivity extends BaseActivity implements LabelListener {
    /**
     * Observers register under this key to receive the PosInfo that this screen publishes.
     */
    public static String OBSERVER_KEY = "channel_manage";

    private ChannelEditAdapter channelAdapter;
    private LabelAddAdapter moreAdapter;
    private TextView editButton;
    private LabelInfo currentLabel;
    /**
     * Set by the first sendResult, so finish doesn't send a second result after onLabelClick has
     * already sent one.
     */
    private boolean resultSent;

    /**
     * The position is the tab shown when the screen opens; it marks that channel as selected and
     * lets finish follow it.
     */
    public static void start(Context context, int currentPosition) {
        Intent intent = new Intent(context, ChannelManageActivity.class);
        intent.putExtra("_position", currentPosition);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_manage);
        setTitle(R.string.title_channel_manage);
        // A copy, so edits stay off the application's list until sendResult stores a new one. An
        // out-of-range position leaves currentLabel null, and finish then sends 0.
        ArrayList<LabelInfo> mine = new ArrayList<>(MyApplication.getInstance().getLabelInfos());
        int position = getIntent().getIntExtra("_position", 0);
        if (position >= 0 && position < mine.size()) {
            currentLabel = mine.get(position);
        }

        RecyclerView channelList = (RecyclerView) findViewById(R.id.rv_channel);
        channelList.setLayoutManager(new GridLayoutManager(this, 4));
        channelAdapter = new ChannelEditAdapter(channelList, this);
        channelAdapter.setLabels(mine);
        channelAdapter.setSelectedPosition(position);
        channelList.setAdapter(channelAdapter);

        RecyclerView moreList = (RecyclerView) findViewById(R.id.rv_more_channel);
        moreList.setLayoutManager(new GridLayoutManager(this, 4));
        moreAdapter = new LabelAddAdapter(this, this);
        moreAdapter.setLabels(otherLabels(mine));
        moreList.setAdapter(moreAdapter);
        moreAdapter.notifyDataSetChanged();

        editButton = (TextView) findViewById(R.id.tv_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelAdapter.toggleEditMode();
            }
        });
    }

    /**
     * The stored channels that are not the user's; all known channels while none are stored.
     */
    private ArrayList<LabelInfo> otherLabels(List<LabelInfo> mine) {
        List<LabelInfo> known = CacheDao.getInstance(this).getLabelsByType(false);
        if (known.isEmpty()) {
            known = LabelInfo.allLabels();
        }
        ArrayList<LabelInfo> others = new ArrayList<>();
        for (LabelInfo label : known) {
            // Filtering by id against both lists drops the user's channels and repeated ids. For
            // example, with known ids 1, 2, 2, 5 and mine holding 1, the others are 2 and 5.
            if (indexOf(mine, label.id) < 0 && indexOf(others, label.id) < 0) {
                others.add(label);
            }
        }
        return others;
    }

    /**
     * Matches by id alone, so two LabelInfo objects with the same id count as the same channel;
     * returns -1 when the id is absent.
     */
    private static int indexOf(List<LabelInfo> labels, int id) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onLabelChanged(int type, LabelInfo labelInfo) {
        // A type 1 label is added to the other-channels grid; any other type goes into the user's
        // channels.
        if (type == 1) {
            moreAdapter.addLabel(labelInfo);
        } else {
            channelAdapter.addLabel(labelInfo);
        }
    }

    @Override
    public void onLabelClick(int position) {
        // The result is sent before finish, so finish skips its own send and the tapped position
        // wins over the current label's position.
        sendResult(position);
        finish();
    }

    @Override
    public void onSelect(int mode) {
        editButton.setText(mode == 2 ? R.string.done : R.string.msg_edit);
    }

    @Override
    public int getCount(boolean plus) {
        return plus ? channelAdapter.getItemCount() : moreAdapter.getItemCount();
    }

    @Override
    public void finish() {
        if (!resultSent) {
            // Follows the opened channel to its new index: opened at 3 and dragged to 1 sends 1.
            // If it was removed (indexOf gives -1) or none was opened, 0 is sent.
            int position = currentLabel == null ? -1 : channelAdapter.getLabels().indexOf(currentLabel);
            sendResult(Math.max(position, 0));
        }
        super.finish();
    }

    /**
     * Saves a changed channel list in its new order, pushes it to the server and hands it to the
     * recommend tab, which then moves to position.
     */
    private void sendResult(int position) {
        resultSent = true;
        boolean changed = channelAdapter.isChanged();
        if (changed) {
            List<LabelInfo> labels = channelAdapter.getLabels();
            // Renumbers positions in the new order, 0, 1, 2 and so on, and marks every channel hot
            // before the cache saves them.
            for (int i = 0; i < labels.size(); i++) {
                labels.get(i).position = i;
                labels.get(i).hot = true;
            }
            CacheDao.getInstance(this).saveLabels(labels, false);
            // The application gets its own copy, so later edits to the adapter's list don't reach
            // it.
            MyApplication.getInstance().setLabelInfos(new ArrayList<>(labels));
            pushLabels(labels);
            // Clearing the flag keeps a later call from saving and pushing the same list again.
            channelAdapter.resetChanged();
        }
        // Published even with no change, so the tab still moves to position; the changed flag
        // travels with it in the PosInfo.
        ActivitySubjectImpl.getInstance().update(OBSERVER_KEY, PosInfo.create(position, changed));
    }

    /** Every client pushes, logged in or not, as every client pulls in MainGroupFragment. */
    private void pushLabels(List<LabelInfo> labels) {
        // Sends the ids in order as a JSON array in the form field data; for example, channels
        // with ids 3, 7, 1 post [3,7,1].
        JSONArray ids = new JSONArray();
        for (LabelInfo label : labels) {
            ids.put(label.id);
        }
        FormBody body = new FormBody.Builder().add("data", ids.toString()).build();
        Request request = new Request.Builder().url(ApiUrls.tagPushUrl).post(body).build();
        // Fire and forget: a failure is only printed, and the response is closed unread to free
        // its connection.
        HttpClientHolder.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }
}
