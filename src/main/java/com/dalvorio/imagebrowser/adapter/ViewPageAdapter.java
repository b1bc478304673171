/*
 * Supplies the pages of a ViewPager over a list of MultiplexImage entries, each page a zoomable
 * image that finishes the hosting Activity when tapped. instantiateItem either reuses a page view
 * held by a soft reference for that position or inflates a new one, builds a ViewHolder with a
 * PhotoViewAttacher and starts a Glide load into it. destroyItem only detaches the view, so the
 * cache can hand the same view back later. updatePhotoView reaches a cached page's attacher
 * through the view tag. setPosition keeps the current and previous positions for callers.
 */
package com.dalvorio.imagebrowser.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalvorio.imagebrowser.MultiplexImage;
import com.dalvorio.imagebrowser.R;

import java.lang.ref.SoftReference;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewPageAdapter extends PagerAdapter {

    private static final String TAG = "com.dalvorio.imagebrowser.adapter.ViewPageAdapter";
    private Context context;
    private List<MultiplexImage> images;
    private int prePosition;
    private int position;
    /**
     * One soft reference per position. The garbage collector may clear an entry, and that page is
     * then inflated and loaded again.
     */
    private SparseArray<SoftReference<View>> cacheView;
    /**
     * 构造方法
     */
    public ViewPageAdapter(Context context,List<MultiplexImage> images) {
        this.context = context;
        this.images = images;
        // The list size is only a capacity hint. The list must be non-null, or this line throws.
        this.cacheView = new SparseArray<>(images.size());
    }

    /**
     * Stored as the page view's tag so updatePhotoView can find the attacher of a cached page.
     */
    private class ViewHolder {
        ImageView image;
        ImageView oImage;
        PhotoViewAttacher photoViewAttacher;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = null;
        // Two checks are needed: the position may never have been cached, or its soft reference
        // may have been cleared.
        if(cacheView.get(position) != null){
          view =  cacheView.get(position).get();
        }
        if (view == null) {
            //没有缓存的view
            view = LayoutInflater.from(context).inflate(R.layout.vp_item_image,container,false);
            ViewHolder holder = new ViewHolder();
            holder.image = view.findViewById(R.id.image);
            holder.oImage = view.findViewById(R.id.oImage);
            // While loading, the attacher wraps oImage and image is hidden. Glide writes into the
            // attacher's own image view, so the result shows in oImage.
            if(images.get(position).isLoading()){
                //正在加载中
                holder.photoViewAttacher = new PhotoViewAttacher(holder.oImage);
                holder.image.setVisibility(View.INVISIBLE);
                glideLoadImage(holder.photoViewAttacher,holder.image,position,true);
            }else{
                //非加载中
                holder.photoViewAttacher = new PhotoViewAttacher(holder.image);
                glideLoadImage(holder.photoViewAttacher,holder.image,position,false);
            }
            // The cast needs the constructor's context to be an Activity, or a tap throws
            // ClassCastException.
            holder.photoViewAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    //单击图片关闭图片浏览器
                    ((Activity)context).finish();
                }
            });
            view.setTag(holder);
            // The view is cached only after its tag is set, so any cached view has a holder.
            cacheView.put(position, new SoftReference<>(view));
        }
        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so identity is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The soft reference stays in cacheView, so instantiateItem can reuse this view for the
        // same position.
        container.removeView((View) object);
    }

    /**
     * 刷新缓存view中的PhotoView
     */
    public void updatePhotoView(int position){

        // Does nothing if the page was never built or its view was reclaimed.
        View view = null;
        if(cacheView.get(position) != null){
            view =  cacheView.get(position).get();
        }
        if (view != null) {
            ViewHolder holder =  (ViewHolder) view.getTag();
            //刷新PhotoView
            holder.photoViewAttacher.update();
        }
    }

    public int getPrePosition() {
        return prePosition;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Starting from 0 and 0, setPosition(2) then setPosition(5) leaves prePosition 2 and position
     * 5.
     */
    public void setPosition(int position) {
        this.prePosition = this.position;
        this.position = position;
    }

    /**
     * The type and isLoading choose one of four branches. Each branch loads getTPath() into the
     * attacher's image view rather than into the imageView argument.
     */
    public void glideLoadImage(final PhotoViewAttacher photoViewAttacher, ImageView imageView, int position,boolean isLoading){
        if (images.get(position).getType() == 1) {
            if (isLoading) {
                Glide.with(context).load(images.get(position).getTPath()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // update() runs after the drawable is set, so the attacher works from the
                        // new drawable's size.
                        photoViewAttacher.getImageView().setImageDrawable(resource);
                        photoViewAttacher.update();
                    }
                });
            }else{
                Glide.with(context).load(images.get(position).getTPath()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        photoViewAttacher.getImageView().setImageDrawable(resource);
                        photoViewAttacher.update();
                    }
                });
            }
        }else{
            if (isLoading) {
                Glide.with(context).load(images.get(position).getTPath()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        photoViewAttacher.getImageView().setImageDrawable(resource);
                        photoViewAttacher.update();
                    }
                });
            } else {
                Glide.with(context).load(images.get(position).getTPath()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        photoViewAttacher.getImageView().setImageDrawable(resource);
                        photoViewAttacher.update();
                    }
                });
            }
        }
    }


}
