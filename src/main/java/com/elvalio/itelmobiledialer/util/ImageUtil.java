package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.lang.ref.WeakReference;

/**
 * Loads contact and profile pictures into image views with Glide. A contact without a picture
 * (or whose picture fails to load) shows the initial of its name on a coloured circle.
 */
public final class ImageUtil {
   public static final Placeholders placeholders = new Placeholders();
   private static final int PLACEHOLDER_SIZE = 128;
   private static final int[] COLOURS = {0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA,
         0xFF00ACC1, 0xFFD81B60, 0xFF6D4C41, 0xFF3949AB, 0xFF7CB342, 0xFFF4511E};

   private ImageUtil() {
   }

   /**
    * How much of a picture's detail a target keeps: LOW shrinks it to an eighth of each side, for
    * blurred backgrounds.
    */
   public enum Quality {
      LOW(8);

      final int shrink;

      Quality(int shrink) {
         this.shrink = shrink;
      }
   }

   /**
    * Shows the picture at imageUri (a content URI or a file path), or the name's initial when
    * there is none.
    */
   public static void loadContactImage(Context context, String imageUri, ImageView target, String name) {
      if (TextUtils.isEmpty(imageUri)) {
         placeholders.setPlaceholder(name, target, PLACEHOLDER_SIZE);
         return;
      }
      Drawable placeholder = new BitmapDrawable(context.getResources(), placeholders.create(name, PLACEHOLDER_SIZE));
      Glide.with(context).load(imageUri).asBitmap().placeholder(placeholder).error(placeholder).into(target);
   }

   public static void loadImage(Context context, String path, ImageView target, String name) {
      loadContactImage(context, path, target, name);
   }

   /**
    * Shows the picture at imageUri, or the drawable placeholderRes when there is none.
    */
   public static void loadImage(Context context, String imageUri, ImageView target, int placeholderRes) {
      if (TextUtils.isEmpty(imageUri)) {
         target.setImageResource(placeholderRes);
         return;
      }
      Glide.with(context).load(imageUri).asBitmap().placeholder(placeholderRes).error(placeholderRes).into(target);
   }

   /**
    * The largest centred circle of the bitmap, transparent outside it.
    */
   public static Bitmap toRoundBitmap(Bitmap bitmap) {
      int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
      Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      Matrix centre = new Matrix();
      centre.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
      shader.setLocalMatrix(centre);
      paint.setShader(shader);
      canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
      return output;
   }

   /**
    * Initial-letter pictures: the first letter or digit of the name (a leading "+" is skipped)
    * in white on a circle whose colour follows from the name.
    */
   public static final class Placeholders {

      public void setPlaceholder(String name, ImageView target, int sizePx) {
         target.setImageBitmap(create(name, sizePx));
      }

      Bitmap create(String name, int sizePx) {
         String initial = "";
         if (name != null) {
            for (int i = 0; i < name.length(); i++) {
               if (Character.isLetterOrDigit(name.charAt(i))) {
                  initial = name.substring(i, i + 1).toUpperCase();
                  break;
               }
            }
         }
         Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(bitmap);
         Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
         paint.setColor(COLOURS[(name == null ? 0 : name.hashCode() & 0x7fffffff) % COLOURS.length]);
         canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint);
         paint.setColor(Color.WHITE);
         paint.setTextSize(sizePx / 2f);
         paint.setTextAlign(Paint.Align.CENTER);
         Rect bounds = new Rect();
         paint.getTextBounds(initial.isEmpty() ? "A" : initial, 0, 1, bounds);
         canvas.drawText(initial, sizePx / 2f, sizePx / 2f + bounds.height() / 2f, paint);
         return bitmap;
      }
   }

   /**
    * Shows a loaded picture shrunk by its quality (the view stretches it, so it looks blurred);
    * when the load fails, the name's initial at 512 px instead.
    */
   public static final class QualityTarget extends SimpleTarget<Bitmap> {
      private final Quality quality;
      private final WeakReference<ImageView> targetRef;
      private final WeakReference<String> nameRef;

      public QualityTarget(Quality quality, WeakReference<ImageView> targetRef, WeakReference<String> nameRef) {
         this.quality = quality;
         this.targetRef = targetRef;
         this.nameRef = nameRef;
      }

      @Override
      public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
         ImageView view = targetRef.get();
         if (view == null)
            return;
         int width = Math.max(1, resource.getWidth() / quality.shrink);
         int height = Math.max(1, resource.getHeight() / quality.shrink);
         view.setImageBitmap(Bitmap.createScaledBitmap(resource, width, height, true));
      }

      @Override
      public void onLoadFailed(Exception e, Drawable errorDrawable) {
         ImageView view = targetRef.get();
         if (view != null)
            placeholders.setPlaceholder(nameRef.get(), view, 512);
      }
   }
}
