package com.dalnovex.visitme.android.checkinterminal.multireader.ocr;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.text.TextBlock;

/**
 * Tells the screen (the context, when it listens) of each new block of text.
 */
public class OcrGraphicTracker extends Tracker<TextBlock> {
    private OcrUpdateListenere mOcrUpdateListener;

    public interface OcrUpdateListenere {
        void onOcrDetected(TextBlock textBlock);
    }

    OcrGraphicTracker(Context context) {
        if (context instanceof OcrUpdateListenere) {
            this.mOcrUpdateListener = (OcrUpdateListenere) context;
        }
    }

    @Override
    public void onNewItem(int id, TextBlock item) {
        if (mOcrUpdateListener != null) {
            mOcrUpdateListener.onOcrDetected(item);
        }
    }
}
