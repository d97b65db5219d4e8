package com.miletra.stubs;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Stand-in for the stall's built-in printer service (package woyou.aidlservice.jiuiv5), a device's
 * service: it keeps what it is sent so that a print can be looked at. Each bitmap is saved as a PNG
 * file in its folder; alignment, line feeds, raw bytes and the bitmaps' names go to print.log there.
 */
public class PrinterStandIn extends IWoyouService.Stub {
    private final File folder;
    /** what was sent, a line each, as in print.log */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** the saved bitmaps, in order */
    public final List<File> pictures = new CopyOnWriteArrayList<>();

    public PrinterStandIn(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        done("align " + alignment, callback);
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        if (bitmap == null) {
            done("bitmap none", callback);
            return;
        }
        File png = new File(folder, "print-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pictures.add(png);
        done("bitmap " + png.getName() + " " + bitmap.getWidth() + "x" + bitmap.getHeight(), callback);
    }

    @Override
    public void lineWrap(int n, ICallback callback) throws RemoteException {
        done("feed " + n, callback);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        StringBuilder hex = new StringBuilder("raw");
        for (byte b : data) {
            hex.append(String.format(" %02x", b));
        }
        done(hex.toString(), callback);
    }

    private void done(String line, ICallback callback) throws RemoteException {
        log.add(line);
        try {
            Files.write(new File(folder, "print.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (callback != null) {
            callback.onRunResult(true);
        }
    }
}
