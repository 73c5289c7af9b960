// Stand-in for the Fire OS print service's print screen: prints the image files of a session
// (PrintContext) through the platform's print framework, one image per page, scaled to fit the page.
package com.amazon.device.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PrintActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String jobName = getIntent().getStringExtra(PrintContext.EXTRA_JOB_NAME);
        final List<String> pages = getIntent().getStringArrayListExtra(PrintContext.EXTRA_PAGES);
        ((PrintManager) getSystemService(Context.PRINT_SERVICE)).print(jobName, new ImagesAdapter(jobName, pages), null);
        finish();
    }

    private static final class ImagesAdapter extends PrintDocumentAdapter {
        private final String jobName;
        private final List<String> pages;
        private PrintAttributes attributes;

        ImagesAdapter(final String jobName, final List<String> pages) {
            this.jobName = jobName;
            this.pages = pages;
        }

        @Override
        public void onLayout(final PrintAttributes oldAttributes, final PrintAttributes newAttributes,
                final CancellationSignal cancellationSignal, final LayoutResultCallback callback, final Bundle extras) {
            attributes = newAttributes;
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(pages.size()).build(), true);
        }

        @Override
        public void onWrite(final PageRange[] ranges, final ParcelFileDescriptor destination,
                final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
            final PrintAttributes.MediaSize size = attributes.getMediaSize();
            // Media sizes are in thousandths of an inch, PDF pages in points (1/72 inch).
            final int width = size.getWidthMils() * 72 / 1000;
            final int height = size.getHeightMils() * 72 / 1000;
            final PdfDocument pdf = new PdfDocument();
            try {
                for (int i = 0; i < pages.size(); i++) {
                    final PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder(width, height, i + 1).create());
                    final Bitmap image = BitmapFactory.decodeFile(pages.get(i));
                    if (image != null) {
                        drawFitted(page.getCanvas(), image, width, height);
                        image.recycle();
                    }
                    pdf.finishPage(page);
                }
                pdf.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            } catch (final IOException e) {
                callback.onWriteFailed(e.getMessage());
            } finally {
                pdf.close();
            }
        }

        private static void drawFitted(final Canvas canvas, final Bitmap image, final int width, final int height) {
            final float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
            final float w = image.getWidth() * scale;
            final float h = image.getHeight() * scale;
            canvas.drawBitmap(image, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
        }
    }
}
