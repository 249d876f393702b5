/*
 * Shows a list of announcement images. Each image is loaded from a URL with Glide and clipped to
 * rounded corners. URLs are added one at a time through setAnnouncementUrl, which also redraws the
 * list, so the row count is always the number of URLs added so far.
 */
package com.fenranix.auth.adapter;

import android.app.Activity;
import android.graphics.Outline;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fenranix.auth.R;

import java.util.ArrayList;
import java.util.List;

public class AnnouncementListAdapter extends RecyclerView.Adapter<AnnouncementListAdapter.ViewHolder> {

    /**
     * This list only grows. Nothing here removes or replaces an entry, so a URL added twice is
     * shown in two rows.
     */
    private List<String> announcementUrl;
    private Activity activity;

    public AnnouncementListAdapter(Activity activity) {
        this.activity = activity;
        announcementUrl = new ArrayList<>();
    }

    public void setAnnouncementUrl(String url){
        announcementUrl.add(url);
        // This rebinds every visible row, not just the new one, so each call reloads all images
        // through Glide.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return announcementUrl.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.announcement_layout, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Glide is bound to the activity, so its loads follow that activity's lifecycle.
        Glide.with(activity).load(announcementUrl.get(position)).into(holder.announcement);
        setCornerRadius(holder.announcement);
    }

    private void setCornerRadius(ImageView view){
        // Without clipping, the outline would only shape the shadow, and the image would keep
        // square corners.
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is computed from the view's current width and height, so the corners
                // follow the bound size. This radius is in pixels, not dp.
                int radius = 30;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView announcement;

        public ViewHolder(View itemView) {
            super(itemView);
            announcement = itemView.findViewById(R.id.iv_announcement);
        }
    }
}
