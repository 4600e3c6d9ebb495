/*
 * Supplies feedback attachment cells: up to nine image paths, plus a trailing "add" cell while
 * there is room. getItemCount and getItemViewType agree on the layout. The add cell sits at the
 * last position whenever fewer than nine paths are held, and it is the only cell when the list is
 * null or empty. The add cell launches ImagePicker, seeded with the current paths, under request
 * code 2002 on the hosting Activity. Image cells load their path with Glide and remove it from the
 * list on delete, and setImgs replaces the whole list and redraws.
 */
package com.app.ral.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.R;
import com.app.ral.utils.GlideLoader;
import com.bumptech.glide.Glide;
import com.cl.picture_selector.ImagePicker;

import java.util.ArrayList;

public class FeedBackImgAdapter extends BaseViewAdapter {

    /**
     * This is the caller's list itself, not a copy, and deleting a cell removes from this same
     * list, so getImgs reflects deletions.
     */
    private ArrayList<String> imgs;
    private int imgSize;

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
        notifyDataSetChanged();
    }

    public ArrayList<String> getImgs() {
        return imgs;
    }

    public FeedBackImgAdapter(Context context) {
        super(context);
        BaseActivity activity = (BaseActivity) context;
        // This is the edge length, used for both width and height, of every cell, taken from
        // BaseActivity.getViewWidth(216).
        imgSize = BaseActivity.getViewWidth(216);
    }

    // 1: "add image" cell, 2: image cell
    @Override
    public int getItemViewType(int position) {
        // For a null or empty list, the single cell at position 0 is the add cell.
        if (position == 0 && (imgs == null || imgs.isEmpty())) {
            return 1;
        } else {
            // Otherwise the last position is the add cell while fewer than nine images exist. For
            // example, 3 paths give 4 items, with positions 0 to 2 as images and 3 as add; 9 paths
            // give 9 items, all images.
            if (position == getItemCount() - 1 && imgs.size() < 9) {
                return 1;
            }
        }
        return 2;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (1 == viewType) {
            return new FeedBackAddImgViewHolder(context, this, View.inflate(context, R.layout.feedback_add_img, null));
        } else {
            return new FeedBackImgViewHolder(context, this, View.inflate(context, R.layout.feedback_imgs_item, null));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // No bean is passed, because the holders read imgs directly by position.
        holder.refreshUi(position, null);
    }

    @Override
    public int getItemCount() {
        // A null list counts as one item, the add cell. Below nine, one slot is added for the add
        // cell; at nine or more, only images are counted.
        return imgs != null ? (imgs.size() < 9 ? imgs.size() + 1 : imgs.size()) : 1;
    }

    class FeedBackAddImgViewHolder extends BaseViewHolder {

        public FeedBackAddImgViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
            super(context, viewAdapter, itemView);
            // Inflating with a null parent can leave the layout params unset, so they are created
            // here; otherwise the existing ones are forced to a square.
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
            } else {
                itemView.getLayoutParams().height = itemView.getLayoutParams().width = imgSize;
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker allows up to 9 images and starts with the current paths through
                    // setImagePaths. Request code 2002 is delivered to onActivityResult of the
                    // context, which must be an Activity for the cast to succeed.
                    ImagePicker.getInstance().setTitle(context.getResources().getString(R.string.app_name))
                            .showCamera(true)
                            .showImage(true)
                            .showVideo(false)
                            .showLoading(true, "图片载入中...")
                            .setMaxCount(9)
                            .setSingleType(true)
                            .setImageLoader(new GlideLoader())
                            .setImagePaths(FeedBackImgAdapter.this.imgs)
                            .start((Activity) context, 2002);
                }
            });
        }
    }

    class FeedBackImgViewHolder extends BaseViewHolder {

        ImageView imageview;
        ImageView del_img;

        public FeedBackImgViewHolder(Context context, BaseViewAdapter viewAdapter, View itemView) {
            super(context, viewAdapter, itemView);
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
            } else {
                itemView.getLayoutParams().height = itemView.getLayoutParams().width = imgSize;
            }
            imageview = (ImageView) getView(itemView, R.id.imageview);
            del_img = (ImageView) getView(itemView, R.id.del_img);
        }

        @Override
        public void refreshUi(int position, BaseBean baseBean) {
            super.refreshUi(position, baseBean);
            // When switch_serial is true, image loading is skipped and imageview gets no new load.
            if (!SharedPrefUtils.obtainBooleanData(FeedBackImgAdapter.this.context, "switch_serial", false)) {
                Glide.with(FeedBackImgAdapter.this.context).load(imgs.get(position)).into(imageview);
            }
            del_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the position captured at bind time. notifyDataSetChanged then
                    // rebinds every cell, so later deletes use fresh positions, and the add cell
                    // reappears once fewer than nine images remain.
                    imgs.remove(position);
                    FeedBackImgAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }
}
