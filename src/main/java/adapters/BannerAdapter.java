/*
 * Feeds the home pager one page per banner. A page inflates item_banner and asks the shared Volley
 * queue for the image at the banner's imagelink.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageRequest;
import com.velbeto.wizztour.R;

import java.util.List;

import models.Banner;
import network.RequestQueueProvider;

/**
 * The home pager's pages: each shows its banner's image, fetched from imagelink.
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerHolder> {
    public final Context context;
    public final List<Banner> banners;

    public BannerAdapter(Context context, List<Banner> banners) {
        this.context = context;
        this.banners = banners;
    }

    public static class BannerHolder extends RecyclerView.ViewHolder {
        public final ImageView image;

        public BannerHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    @NonNull
    @Override
    public BannerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root view of item_banner must be an ImageView, or this cast throws
        // ClassCastException.
        return new BannerHolder((ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BannerHolder holder, int position) {
        ImageView image = holder.image;
        // Clears the bitmap first, so a reused page shows nothing rather than the previous banner
        // while the new image loads.
        image.setImageDrawable(null);
        // Width and height limits of 0 mean Volley does not downscale the image. RGB_565 stores 2
        // bytes per pixel and drops alpha. The error listener is null, so a failed fetch leaves
        // the page blank.
        RequestQueueProvider.getRequestQueue(context).add(new ImageRequest(banners.get(position).imagelink,
                image::setImageBitmap, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null));
    }

    @Override
    public int getItemCount() {
        return banners.size();
    }
}
