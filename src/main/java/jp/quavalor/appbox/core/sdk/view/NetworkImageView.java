package jp.quavalor.appbox.core.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.net.AppboxClient;

public class NetworkImageView extends AppCompatImageView {

	private int defaultImageResource;
	private String imageUrl;
	private ImageView.ScaleType scaleTypeNoImage;
	private ImageView.ScaleType scaleTypeWithImage;

	public NetworkImageView(Context context) {
		super(context);
		// Both states default to FIT_CENTER until setStatefulScaleType is called.
		scaleTypeWithImage = scaleTypeNoImage = ScaleType.FIT_CENTER;
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleTypeWithImage = scaleTypeNoImage = ScaleType.FIT_CENTER;
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scaleTypeWithImage = scaleTypeNoImage = ScaleType.FIT_CENTER;
	}

	/**
	 * イメージの有無に応じたScaleTypeを設定
	 * @param scaleTypeWithImage
	 * @param scaleTypeNoImage
	 */
	public void setStatefulScaleType(ImageView.ScaleType scaleTypeWithImage, ImageView.ScaleType scaleTypeNoImage) {
		this.scaleTypeWithImage = scaleTypeWithImage;
		this.scaleTypeNoImage = scaleTypeNoImage;
	}

	/**
	 * デフォルトイメージの設定
	 * @param imageResource
	 */
	public void setDefaultImage(int imageResource) {
		this.defaultImageResource = imageResource;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The scale type is set before the bitmap so the new image is drawn with it.
		setScaleType(scaleTypeWithImage);
		super.setImageBitmap(bitmap);
	}

	public void setImageUrl(String imageUrl) {
		// Keeps the default set by setDefaultImage. Without one, a null URL or a failed download
		// leaves the current image in place.
		setImageUrl(imageUrl, defaultImageResource);
	}

	/**
	 * 画像ダウンロード（画像ダウンロードに失敗した場合はデフォルト画像に差し替え）
	 * @param imageUrl
	 * @param defaultImageResource
	 */
	public void setImageUrl(String imageUrl, int defaultImageResource) {
		this.defaultImageResource = defaultImageResource;
		this.imageUrl = imageUrl;

		if (null == imageUrl) {
			showDefaultImage();
			return;
		}

		// Both callbacks post back to the UI thread before touching the view, and only while the
		// view still shows this URL.
		AppboxClient.downloadImage(getContext(), imageUrl, new AppboxAsyncCallback<Bitmap>() {
			@Override
			public void onComplete(Bitmap result) {
				AppboxCoreUtil.runOnUiThread(() -> {
					if (imageUrl.equals(NetworkImageView.this.imageUrl)) {
						setImageBitmap(result);
					}
				});
			}

			@Override
			public void onError(AppboxError error) {
				AppboxCoreUtil.runOnUiThread(() -> {
					if (imageUrl.equals(NetworkImageView.this.imageUrl)) {
						showDefaultImage();
					}
				});
			}
		});
	}

	/**
	 * デフォルトイメージを表示
	 */
	private void showDefaultImage() {
		// With no default resource (0), the view keeps whatever it showed before.
		if (0 == defaultImageResource) {
			return;
		}
		setScaleType(scaleTypeNoImage);
		setImageResource(defaultImageResource);
	}
}
