/*
 * Chooses a thumbnail for a file from its MIME category and either has the image loader fetch a
 * remote image into an ImageView or sets a local drawable directly. The two WithDefault methods
 * hold the logic; the short overloads pass a null override icon. The Sized path differs only in
 * its generic drawable and in asking the loader for a fixed width and height. A separate helper
 * broadcasts a file action as an Intent.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import net.talrolor.utils.FileUtil;
import net.dx.groupshare.R;
import net.daltarix.utils.ImageLoader;

public class FileThumbLoader {
    public static final boolean DEBUG = false;

    /**
     * Same as setThumbnailWithDefault with no override icon, so the per-type drawable is used.
     */
    public static final void setThumbnail(FileUtil.FILE_TYPE_MIME fileType, ImageLoader imageLoader, String url,
            ImageView imageView, boolean loadImage) {
        setThumbnailWithDefault(fileType, imageLoader, url, imageView, loadImage, null);
    }

    public static final void setThumbnailSized(FileUtil.FILE_TYPE_MIME fileType, ImageLoader imageLoader, String url,
            ImageView imageView, boolean loadImage, int width, int height) {
        setThumbnailSizedWithDefault(fileType, imageLoader, url, imageView, loadImage, null, width, height);
    }

    public static final void setThumbnailWithDefault(FileUtil.FILE_TYPE_MIME fileType, ImageLoader imageLoader,
            String url, ImageView imageView, boolean loadImage, Integer defaultIconRes) {
        int res = R.drawable.default_image;
        boolean image = true;
        // A null fileType throws NullPointerException in this enum switch. The image flag starts
        // true and only ZIP, OTHER, FOLDER and the default case clear it, so MUSIC, PDF, PPT,
        // EXCEL and WORD still allow a remote load.
        switch (fileType) {
        case PHOTO:
            res = R.drawable.default_image;
            image = true;
            break;
        case ZIP:
            res = R.drawable.file_thumb_zip;
            image = false;
            break;
        case MUSIC:
            res = R.drawable.file_thumb_music;
            break;
        case VIDEO:
            res = R.drawable.default_image;
            image = true;
            break;
        case APP:
            res = R.drawable.default_image;
            image = true;
            break;
        case PDF:
            res = R.drawable.file_thumb_document_pdf;
            break;
        case PPT:
            res = R.drawable.file_thumb_document_ppt;
            break;
        case EXCEL:
            res = R.drawable.file_thumb_document_xls;
            break;
        case WORD:
            res = R.drawable.file_thumb_document_word;
            break;
        case OTHER:
            res = R.drawable.file_thumb_document_other;
            image = false;
            break;
        case FOLDER:
            res = R.drawable.file_thumb_floder;
            image = false;
            break;
        default:
            res = R.drawable.file_thumb_other;
            image = false;
            break;
        }
        // A non-null override replaces the per-type drawable for every type, both as the loader's
        // placeholder and as the image set directly.
        if (defaultIconRes != null) {
            res = defaultIconRes;
        }
        // The remote load runs only when the caller allows it, a URL is given and the type keeps
        // image set; otherwise the drawable is shown at once, so FOLDER always shows
        // file_thumb_floder or the override.
        if (loadImage && url != null && image) {
            imageLoader.displayImage(url, imageView, res);
        } else {
            imageView.setImageResource(res);
        }
    }

    public static final void setThumbnailSizedWithDefault(FileUtil.FILE_TYPE_MIME fileType, ImageLoader imageLoader,
            String url, ImageView imageView, boolean loadImage, Integer defaultIconRes, int width, int height) {
        // Mirrors setThumbnailWithDefault, except that PHOTO, VIDEO and APP fall back to
        // file_thumb_default rather than default_image and the load passes width and height.
        int res = R.drawable.file_thumb_default;
        boolean image = true;
        switch (fileType) {
        case PHOTO:
            res = R.drawable.file_thumb_default;
            image = true;
            break;
        case ZIP:
            res = R.drawable.file_thumb_zip;
            image = false;
            break;
        case MUSIC:
            res = R.drawable.file_thumb_music;
            break;
        case VIDEO:
            res = R.drawable.file_thumb_default;
            image = true;
            break;
        case APP:
            res = R.drawable.file_thumb_default;
            image = true;
            break;
        case PDF:
            res = R.drawable.file_thumb_document_pdf;
            break;
        case PPT:
            res = R.drawable.file_thumb_document_ppt;
            break;
        case EXCEL:
            res = R.drawable.file_thumb_document_xls;
            break;
        case WORD:
            res = R.drawable.file_thumb_document_word;
            break;
        case OTHER:
            res = R.drawable.file_thumb_document_other;
            image = false;
            break;
        case FOLDER:
            res = R.drawable.file_thumb_floder;
            image = false;
            break;
        default:
            res = R.drawable.file_thumb_other;
            image = false;
            break;
        }
        if (defaultIconRes != null) {
            res = defaultIconRes;
        }
        if (loadImage && url != null && image) {
            imageLoader.displayImageInto(url, imageView, width, height, res);
        } else {
            imageView.setImageResource(res);
        }
    }

    public static void sendBroadcastAction(Context context, EB_Action action, FileUtil.FILE_TYPE fileType,
            String... params) {
        // The action name and the action extra key are both the simple class name of EB_Action, so
        // receivers must register for that string; params always arrive as an array under
        // extra_array, empty when none are passed.
        final Intent intent = new Intent(EB_Action.class.getSimpleName());
        intent.putExtra(EB_Action.class.getSimpleName(), action);
        intent.putExtra(FileUtil.FILE_TYPE.class.getSimpleName(), fileType);
        intent.putExtra("extra_array", params);
        context.sendBroadcast(intent);
    }

}
