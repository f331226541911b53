/*
 * Shows available crews in a RecyclerView and loads their car and driver photos. The adapter wraps
 * each crew in a CrewInfoView, hands every view the shared imageCache disposable container and
 * binds the crew from crewList; an empty list is shown as one card bound with null.
 * CrewImageLoader fills a crew's views: it fetches car or driver photo data through AppConfig on
 * an io thread, applies the result on the main thread, and decodes Base64 photos with Glide,
 * falling back to the crew type icon or a tinted driver icon. The subscriptions it starts go into
 * the container it was given, and DriverPhotoKey and CarPhotoKey give Glide per-crew cache
 * signatures.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.TaxophoneImageView;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import recycler.BaseAdapter;

import com.bumptech.glide.load.MultiTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Single;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import logging.ErrorLogger;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class CrewInfoAdapter extends BaseAdapter {
    /**
     * Photo target size in pixels, read once when the class loads; the float dimension is
     * truncated to int, so 120.6 px becomes 120. TaxophoneApplication.instance() must already
     * return a context at that moment.
     */
    private static final int CREW_IMAGE_WIDTH;
    private static final int CREW_IMAGE_HEIGHT;

    static {
        Context context = TaxophoneApplication.instance();
        CREW_IMAGE_WIDTH = (int) context.getResources().getDimension(R.dimen.crew_info_image_width);
        CREW_IMAGE_HEIGHT = (int) context.getResources().getDimension(R.dimen.crew_info_image_height);
    }

    private List<CrewInfo> crewList = new ArrayList<>();
    /**
     * Passed to every CrewInfoView through initPresenter. clearImageCache calls clear() on it.
     */
    private final CompositeDisposable imageCache = new CompositeDisposable();
    /**
     * Natural height of the most recently created CrewInfoView, returned by getItemHeight; it
     * stays 0 until the first holder is made.
     */
    private int itemHeight;

    public CrewInfoAdapter(Context context) {

    }

    @NonNull
    @Override
    public CrewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CrewInfoView crewInfoView = new CrewInfoView(parent.getContext());
        crewInfoView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // MeasureSpec.UNSPECIFIED passed as a whole spec means that mode with size 0, so the view
        // is measured at its own wanted size with no bound from the parent; the result replaces
        // itemHeight for each holder created.
        crewInfoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        itemHeight = crewInfoView.getMeasuredHeight();

        CrewViewHolder crewViewHolder = new CrewViewHolder(crewInfoView);
        // Crew holders are kept out of the recycled pool, so each row keeps the CrewInfoView that
        // was initialised with imageCache.
        crewViewHolder.setIsRecyclable(false);
        return crewViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindCrewView((CrewViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Пустой список показывается одной пустой карточкой
        return crewList.isEmpty() ? 1 : crewList.size();
    }

    /**
     * CompositeDisposable.clear disposes every subscription it holds and leaves the container able
     * to accept new ones, so later loads still register.
     */
    public void clearImageCache() {
        imageCache.clear();
    }

    public List<CrewInfo> getCrewList() {
        return crewList;
    }

    public void setCrewList(List<CrewInfo> crewList) {
        // The reference is kept as given, not copied, and must not be null because getItemCount
        // and bindCrewView call isEmpty on it; notifyDataSetChanged then rebinds all rows.
        this.crewList = crewList;
        notifyDataSetChanged();
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void bindCrewView(CrewViewHolder holder, int position) {
        // With an empty list the single placeholder row at position 0 is bound with null instead
        // of reading index 0.
        CrewInfo crewInfo = crewList.isEmpty() ? null : crewList.get(position);
        holder.bind(crewInfo, position);
    }



    public class CrewViewHolder extends RecyclerView.ViewHolder {
        private final CrewInfoView crewView;

        private CrewViewHolder(View itemView) {
            super(itemView);
            this.crewView = (CrewInfoView) itemView;
            // Every holder's view shares the adapter's imageCache, so clearImageCache affects
            // subscriptions from all rows at once.
            this.crewView.initPresenter(imageCache);
        }

        void bind(CrewInfo crewInfo, int position) {
            if (crewInfo != null) {
                // setupItemView runs only for a real crew; the empty card gets neither crew data
                // nor that setup.
                crewView.setAvailableCrew(crewInfo);
                setupItemView(crewView, position);
            } else {
                // Binding the empty card clears Glide's memory cache for the whole application,
                // not only this row's images.
                Glide.get(TaxophoneApplication.instance()).clearMemory();
            }
        }

    }

    /**
     * Fills crew views with names, ratings, arrival time and photos. Each photo subscription it
     * starts is added to crewInfoHolder, so disposing or clearing that container cancels loads
     * still in flight; results are applied on the Android main thread.
     */
    public static class CrewImageLoader {
        private final CompositeDisposable crewInfoHolder;
        private final Context context;

        public CrewImageLoader(CompositeDisposable crewInfoHolder, Context context) {
            this.crewInfoHolder = crewInfoHolder;
            this.context = context;
        }

        /**
         * A null view is ignored; otherwise the crew type icon is shown fitted to the view with
         * the 7 dp inset from setImagePadding.
         */
        public void setCrewTypeIcon(ImageView carPhoto, int crewGroupId) {
            if (carPhoto != null) {
                carPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                carPhoto.setImageBitmap(loadCrewTypeIcon(crewGroupId));
                setImagePadding(carPhoto, true);
            }
        }
        public void clearNameViews(TextView textView0, TextView textView1, TextView textView2) {
            textView0.setText(null);
            textView1.setText(null);
            textView2.setText(null);

            textView0.setVisibility(View.GONE);
            textView1.setVisibility(View.GONE);
            textView2.setVisibility(View.GONE);
        }

        /**
         * A null crew clears and hides all three lines, but a crew whose name array is null leaves
         * the lines as they were. Lines fill from the top and unused ones are hidden: a two-part
         * name shows parts 0 and 1 and hides the third view.
         */
        public void showDriverNames(CrewInfo crewInfo, TextView textView0, TextView textView1, TextView textView2) {
            if (crewInfo == null) {
                clearNameViews(textView0, textView1, textView2);
                return;
            }

            String[] multiLineDriverName = crewInfo.getMultiLineDriverName();

            if (multiLineDriverName == null) {
                return;
            }

            switch (multiLineDriverName.length) {
                case 3:
                    textView0.setText(multiLineDriverName[0]);
                    textView1.setText(multiLineDriverName[1]);
                    textView2.setText(multiLineDriverName[2]);

                    textView0.setVisibility(View.VISIBLE);
                    textView1.setVisibility(View.VISIBLE);
                    textView2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    textView0.setText(multiLineDriverName[0]);
                    textView1.setText(multiLineDriverName[1]);
                    textView2.setText(null);

                    textView0.setVisibility(View.VISIBLE);
                    textView1.setVisibility(View.VISIBLE);
                    textView2.setVisibility(View.GONE);
                    break;
                case 1:
                    textView0.setText(multiLineDriverName[0]);
                    textView1.setText(null);
                    textView2.setText(null);

                    textView0.setVisibility(View.VISIBLE);
                    textView1.setVisibility(View.GONE);
                    textView2.setVisibility(View.GONE);
                    break;
                default:
                    // если длина 0 или другая
                    clearNameViews(textView0, textView1, textView2);
                    break;
            }
        }

        private Bitmap loadCrewTypeIcon(int crewGroupId) {
            // An unknown group id falls back to the default crew type; if that is also missing the
            // method returns null and the image view is given a null bitmap.
            CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewGroupId);
            if (crewType == null) {
                crewType = CrewTypeManager.getInstance().getDefaultCrewType();
            }

            if (crewType != null) {
                return CrewType.get3DImage(crewType.getCrewMapIconId());
            }
            return null;
        }

        private void setImagePadding(ImageView imageView, boolean set) {
            if (imageView != null) {
                if (set) {
                    // Icons get a 7 dp inset on every side and real photos get none; requestLayout
                    // makes the new padding apply on the next layout pass.
                    int padding = text.ScreenUtils.dpToPxInt(7);
                    imageView.setPadding(padding, padding, padding, padding);
                } else {
                    imageView.setPadding(0, 0, 0, 0);
                }
                imageView.requestLayout();
            }
        }

        public void showRating(CrewInfo crewInfo, ImageView carRating) {
            if (crewInfo == null || carRating == null) {
                return;
            }

            // The star shows only when ratings are enabled in AppConfig and the crew allows it;
            // otherwise it is removed from layout with GONE. A rating of exactly 4.0 gets the full
            // star, 3.9 the empty one.
            if (AppConfig.getInstance().isRatingEnabled() && crewInfo.shouldShowRating()) {
                carRating.setVisibility(View.VISIBLE);

                double rating = crewInfo.getRating();
                Drawable ratingImage;

                if (rating >= 4.0) {
                    ratingImage = BitmapUtils.getDrawable(context, R.drawable.icon_rating_full);
                } else {
                    ratingImage = ContextCompat.getDrawable(context, R.drawable.icon_rating_empty);
                }

                carRating.setImageDrawable(ratingImage);
            } else {
                carRating.setVisibility(View.GONE);
            }
        }

        public void showRatingText(CrewInfo crewInfo, TextView carRating) {
            if (crewInfo == null || carRating == null) {
                return;
            }

            // Unlike showRating this ignores AppConfig, and a hidden rating uses INVISIBLE so it
            // still takes its space.
            if (crewInfo.shouldShowRating()) {
                carRating.setText(crewInfo.getFormattedRating());
                carRating.setVisibility(View.VISIBLE);
            } else {
                carRating.setText(null);
                carRating.setVisibility(View.INVISIBLE);
            }

            // The color is chosen even when the text is hidden: 4.0 or more, for example 4.3,
            // gives the accent color, and anything lower gives the secondary text color.
            double rating = crewInfo.getRating();
            int textColor;
            if (rating >= 4.0) {
                textColor = ContextCompat.getColor(context, R.color.accent);
            } else {
                textColor = ContextCompat.getColor(context, R.color.secondary_text_color);
            }

            carRating.setTextColor(textColor);
        }

        // CarInfoView's names for showRating, showRatingText, formatArrivalTime and bindCarPhotoWithCompletion.
        public void bindRatingStar(CrewInfo crewInfo, ImageView ratingStar) {
            showRating(crewInfo, ratingStar);
        }

        public void bindRating(CrewInfo crewInfo, TextView rating) {
            showRatingText(crewInfo, rating);
        }

        public String getArrivalTime(CrewInfo crewInfo) {
            return formatArrivalTime(crewInfo);
        }

        public void loadCrewPhoto(CrewInfo crewInfo, ImageView carPhoto, ProgressBar progressBar,
                                  BehaviorSubject loadCompletionSubject, PhotoUrlCallback urlCallback) {
            bindCarPhotoWithCompletion(crewInfo, carPhoto, progressBar, loadCompletionSubject, urlCallback);
        }

        public String formatArrivalTime(CrewInfo crewInfo) {
            // crewInfo must not be null. With zero or negative hours the minutes are raised to at
            // least 1, so 0 h 0 min is formatted with 1 minute; only hours equal to 0 use the
            // minutes-only string, so 1 h 5 min uses the hours-and-minutes string with 1 and 5.
            int hours = crewInfo.getSourceTimeHours();
            int minutes = crewInfo.getSourceMinutes();

            if (hours <= 0) {
                minutes = Math.max(minutes, 1);
            }

            return hours == 0 ?
                    "~" + context.getString(R.string.time_minutes_abbr, minutes)
                    : "~" + context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }

        public void bindCarPhoto(CrewInfo crewInfo, ImageView carPhoto, ProgressBar progressBar, PhotoUrlCallback urlCallback) {
            // AppConfig produces the loaded crew on an io thread and it is delivered on the main
            // thread, where views may be touched. Success goes to applyCarPhoto with both the
            // bound crew and the loaded one; failure is logged and only the progress bar is
            // hidden.
            Single single = AppConfig.getInstance().loadCarPhoto(crewInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            Consumer actionConsumer = crewInfo12 -> applyCarPhoto(urlCallback, progressBar, crewInfo, carPhoto, (CrewInfo) crewInfo12);
            Disposable disposable = single.subscribe(actionConsumer, throwable -> {
                ErrorLogger.getInstance().log((Throwable) throwable);
                progressBar.setVisibility(View.GONE);
            });
            crewInfoHolder.add(disposable);
        }



        /**
         * Same as bindCarPhoto, but it also completes loadCompletionSubject
         * once the image is set.
         */
        public void bindCarPhotoWithCompletion(CrewInfo crewInfo, ImageView carPhoto, ProgressBar progressBar,
                                               BehaviorSubject loadCompletionSubject, PhotoUrlCallback urlCallback) {
            Single single = AppConfig.getInstance().loadCarPhoto(crewInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            Consumer actionConsumer = crewInfo12 -> applyCarPhotoWithCompletion(urlCallback, progressBar, crewInfo,
                    carPhoto, loadCompletionSubject, (CrewInfo) crewInfo12);

            // On failure the subject is completed as well, so anything waiting on it is released
            // even when no image was set.
            Disposable disposable = single.subscribe(actionConsumer, throwable -> {
                ErrorLogger.getInstance().log((Throwable) throwable);
                progressBar.setVisibility(View.GONE);
                if (loadCompletionSubject != null) {
                    loadCompletionSubject.onComplete();
                }
            });
            crewInfoHolder.add(disposable);
        }

        public void bindDriverPhoto(ImageView driverPhoto, CrewInfo crewInfo, ProgressBar progressBar,
                                    BehaviorSubject loadCompletionSubject, PhotoUrlCallback photoUrlCallback) {
            // Same threading as the car photo. On failure the error is only logged: the progress
            // bar and loadCompletionSubject are left unchanged.
            Single single = AppConfig.getInstance().loadDriverPhoto(crewInfo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            Consumer nextConsumer = crewInfo1 -> applyDriverPhoto(photoUrlCallback, driverPhoto, crewInfo,
                    progressBar, loadCompletionSubject, (CrewInfo) crewInfo1);
            ErrorLogger errorLogger = ErrorLogger.getInstance();
            Disposable disposable = single.subscribe(nextConsumer, throwable -> errorLogger.log((Throwable) throwable));
            crewInfoHolder.add(disposable);

        }

        /**
         * crewInfo is the bound crew and crewInfo1 is the loaded result, whose Base64 photo is
         * decoded. A null, empty or "No photo" result shows the type icon. progressBar
         * must be non-null here.
         */
        private void applyCarPhotoWithCompletion(PhotoUrlCallback photoUrlCallback, ProgressBar progressBar, CrewInfo crewInfo, ImageView carPhoto, BehaviorSubject loadCompletionSubject, CrewInfo crewInfo1) {
            if (photoUrlCallback != null) {
                // The callback gets the loaded car photo string as it is, including an empty value
                // or "No photo", before any view is changed.
                photoUrlCallback.onUrlReady(crewInfo1.getCarPhoto());
            }
            progressBar.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(crewInfo1.getCarPhoto())) {
                if (crewInfo1.getCarPhoto() == null || crewInfo1.getCarPhoto().equals("No photo")){
                    carPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    carPhoto.setImageBitmap(loadCrewTypeIcon(crewInfo.getCrewGroupId()));
                    setImagePadding(carPhoto, true);
                }else {
                    carPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // This branch only starts the Glide request, so the onComplete below can run
                    // before the bitmap reaches the view.
                    loadCarPhotoBase64(crewInfo1.getCarPhoto(), carPhoto, crewInfo);
                    setImagePadding(carPhoto, false);
                }
            }
            else{
                carPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                carPhoto.setImageBitmap(loadCrewTypeIcon(crewInfo.getCrewGroupId()));
                setImagePadding(carPhoto, true);
            }

            if (loadCompletionSubject != null) {
                loadCompletionSubject.onComplete();
            }
        }

        /**
         * Same handling as applyCarPhotoWithCompletion without the completion signal; progressBar
         * must be non-null because it is hidden unconditionally.
         */
        private void applyCarPhoto(PhotoUrlCallback photoUrlCallback, ProgressBar progressBar, CrewInfo crewInfo, ImageView carPhoto, CrewInfo crewInfo1) {
            if (photoUrlCallback != null) {
                photoUrlCallback.onUrlReady(crewInfo1.getCarPhoto());
            }
            progressBar.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(crewInfo1.getCarPhoto())) {
                if (crewInfo1.getCarPhoto() == null || crewInfo1.getCarPhoto().equals("No photo")) {
                    carPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    carPhoto.setImageBitmap(loadCrewTypeIcon(crewInfo.getCrewGroupId()));
                    setImagePadding(carPhoto, true);
                }else {
                    carPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    loadCarPhotoBase64(crewInfo1.getCarPhoto(), carPhoto, crewInfo);
                    setImagePadding(carPhoto, false);
                }
            }
            else{
                carPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                carPhoto.setImageBitmap(loadCrewTypeIcon(crewInfo.getCrewGroupId()));
                setImagePadding(carPhoto, true);
            }
        }


        /**
         * The photo decoded is the one loaded (crewInfo1); the listed crew carries none. An empty
         * or "No photo" result shows the tinted ic_driver icon with CENTER scaling. progressBar
         * may be null. Completion is signalled in every branch.
         */
        private void applyDriverPhoto(PhotoUrlCallback photoUrlCallback, ImageView driverPhoto, CrewInfo crewInfo, ProgressBar progressBar, BehaviorSubject loadCompletionSubject, CrewInfo crewInfo1) {
            if (photoUrlCallback != null) {
                photoUrlCallback.onUrlReady(crewInfo1.getDriverPhoto());
            }
            // A non-empty photo other than "No photo" goes to loadDriverPhotoBase64, which hides
            // the progress bar itself; both fallback branches hide it here.
            if(!TextUtils.isEmpty(crewInfo1.getDriverPhoto())) {
                if (!crewInfo1.getDriverPhoto().equals("No photo")) {
                    driverPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    loadDriverPhotoBase64(driverPhoto, crewInfo1.getDriverPhoto(), progressBar, crewInfo);
                } else {
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    driverPhoto.setScaleType(ImageView.ScaleType.CENTER);
                    driverPhoto.setImageDrawable(BitmapUtils.getTintedDrawable(context,
                            R.drawable.ic_driver, R.color.picker_switch_color));
                }
            }else{
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                driverPhoto.setScaleType(ImageView.ScaleType.CENTER);
                driverPhoto.setImageDrawable(BitmapUtils.getTintedDrawable(context,
                        R.drawable.ic_driver, R.color.picker_switch_color));

            }
            if (loadCompletionSubject != null) {
                loadCompletionSubject.onComplete();
            }
        }

        // Цель Glide, показывающая картинку круглой
        private BitmapImageViewTarget createImageTarget(ImageView imageView) {
            return new BitmapImageViewTarget(imageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    // The bitmap is wrapped in a RoundedBitmapDrawable set circular, so it is
                    // drawn clipped to a circle whose diameter is the smaller side of the bitmap;
                    // the loader's context resources supply the density.
                    RoundedBitmapDrawable drawable =
                            RoundedBitmapDrawableFactory.create(CrewImageLoader.this.context.getResources(), resource);
                    drawable.setCircular(true);
                    imageView.setImageDrawable(drawable);
                }
            };
        }


        public void loadCarPhotoBase64(final String base64, final ImageView view, CrewInfo crewInfo) {
            // Base64.DEFAULT decoding throws IllegalArgumentException for malformed input before
            // any Glide request is made. The bytes are then loaded at CREW_IMAGE_WIDTH by
            // CREW_IMAGE_HEIGHT, center-cropped, given corners of radius 15 px, and signed with a
            // CarPhotoKey so different cars' cache entries do not mix.
            byte[] decodedImageBytes = Base64.decode(base64, Base64.DEFAULT);

            ((RequestBuilder) ((RequestBuilder) Glide.with(TaxophoneApplication.instance())
                    .asBitmap()
                    .load(decodedImageBytes)
                    .override(CREW_IMAGE_WIDTH, CREW_IMAGE_HEIGHT))
                    .signature(new CarPhotoKey(crewInfo)))
                    .apply(new RequestOptions().transform(new MultiTransformation(new CenterCrop(),
                            new RoundedCorners(15))))
                    .into(new CustomTarget() {
                        // Nothing is done on clear, so the last bitmap set stays in the view.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}

                        @Override
                        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                            // The target is untyped and receives an Object; it is a Bitmap because
                            // the request was built with asBitmap.
                            onBitmapReady((Bitmap) resource, transition);
                        }

                        public void onBitmapReady(Bitmap bitmap, Transition transition) {
                            try {
                                view.setImageBitmap(bitmap);
                                // A TaxophoneImageView also receives the Base64 string itself; any
                                // exception while setting is logged and not rethrown.
                                if(view instanceof TaxophoneImageView) {
                                    if (base64 != null && !base64.isEmpty()) {
                                        ((TaxophoneImageView) view).setImage(base64);
                                    }
                                }
                            }catch (Exception e){
                                ErrorLogger.getInstance().log(e);
                            }
                        }

                    });
        }

        public void loadDriverPhotoBase64(ImageView driverPhoto, String base64, ProgressBar progressBar, CrewInfo crewInfo) {
            // errorImage is used only as the placeholder of the Glide request below.
            Drawable errorImage = CrewInfo.getDriverPhotoPlaceholder(context);
            // The progress bar is hidden at once, before the Glide load starts, not when the photo
            // arrives.
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // errorImage serves as placeholder only when the view has no drawable at call time.
            // The request is center-cropped, keyed by DriverPhotoKey and shown round through
            // createImageTarget; a null or "No photo" string shows the tinted driver icon instead.
            if (base64 != null && !base64.equals("No photo")) {
                    driverPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


                    ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(TaxophoneApplication.instance())
                            .asBitmap()
                            .load(Base64.decode(base64, Base64.DEFAULT))
                            .signature(new DriverPhotoKey(crewInfo)))
                            .centerCrop())
                            .placeholder(driverPhoto.getDrawable() != null ? null : errorImage))
                            .into(createImageTarget(driverPhoto));

            } else {
                driverPhoto.setScaleType(ImageView.ScaleType.CENTER);
                driverPhoto.setImageDrawable(BitmapUtils.getTintedDrawable(context,
                        R.drawable.ic_driver, R.color.picker_switch_color));
            }
        }
    }


    // Ключ кэша Glide для фото водителя
    static class DriverPhotoKey implements Key {
        /**
         * Hash of driver name plus id, else phone plus id, so name "A" with id 7 hashes "A7"; with
         * neither name nor phone it is a random UUID's hash, so such keys almost never equal one
         * another and their photos are rarely found in cache.
         */
        private final int keyHash;

        DriverPhotoKey(CrewInfo info) {
            if(!TextUtils.isEmpty(info.getDriverName()))
                this.keyHash = (info.getDriverName() + info.getDriverId()).hashCode();
            else if(!TextUtils.isEmpty(info.getDriverPhone()))
                this.keyHash = (info.getDriverPhone() + info.getDriverId()).hashCode();
            else this.keyHash = java.util.UUID.randomUUID().toString().hashCode();
        }

        @Override
        public void updateDiskCacheKey(@androidx.annotation.NonNull java.security.MessageDigest messageDigest) {
            // Only the first 4 of the 32 bytes carry keyHash; the other 28 stay zero, so the disk
            // cache key depends on keyHash alone.
            messageDigest.update(ByteBuffer.allocate(32).putInt(keyHash).array());
        }

        @Override
        public boolean equals(final Object other) {
            // equals and hashCode both use keyHash alone, which keeps them consistent for Glide's
            // memory cache lookups.
            return other instanceof DriverPhotoKey && keyHash == ((DriverPhotoKey)other).keyHash;
        }

        @Override
        public int hashCode() {
            return keyHash;
        }
    }

    // Ключ кэша Glide для фото автомобиля
    static class CarPhotoKey implements Key {
        /**
         * Hash of the car number, so requests for the same number share cache entries; an empty
         * number gets a random hash instead.
         */
        private final int keyHash;

        CarPhotoKey(CrewInfo info) {
            if(!TextUtils.isEmpty(info.getCarNumber()))
                this.keyHash = (info.getCarNumber().hashCode());
            else this.keyHash = java.util.UUID.randomUUID().toString().hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // Same 32-byte layout as DriverPhotoKey, with keyHash in the first 4 bytes.
            messageDigest.update(ByteBuffer.allocate(32).putInt(keyHash).array());
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof CarPhotoKey && keyHash == ((CarPhotoKey)other).keyHash;
        }

        @Override
        public int hashCode() {
            return keyHash;
        }
    }

    /**
     * Receives the photo string from the loaded crew as it is, which in the shown callers may be
     * Base64 data, empty, or "No photo".
     */
    public interface PhotoUrlCallback {
        void onUrlReady(String photoUrl);
    }

}
