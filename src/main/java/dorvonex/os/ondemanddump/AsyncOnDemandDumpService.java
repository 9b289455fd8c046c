/*
 * Runs on-demand dumps on a new thread so that onDemandDump returns immediately. The incoming
 * descriptor is duplicated first, and the thread owns that duplicate and closes it when done.
 * Subclasses implement onDemandDumpAsync, which receives the duplicate and a buffered writer over
 * it; the writer passed to onDemandDump is not used.
 */
package dorvonex.os.ondemanddump;

import android.os.ParcelFileDescriptor;

import horizonos.os.ondemanddump.OnDemandDumpService;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public abstract class AsyncOnDemandDumpService extends OnDemandDumpService {
    public abstract void onDemandDumpAsync(
            ParcelFileDescriptor pfd,
            PrintWriter printWriter,
            String[] args);

    public void onDemandDump(ParcelFileDescriptor pfd, PrintWriter printWriter, String[] args) {
        // The duplicate is made before the thread starts so it stays valid after the caller closes
        // the original pfd.
        ParcelFileDescriptor pfdDup = dup(pfd);
        try {
            // The thread takes over closing.
            new Thread(() -> {
                try {
                    // Closing the writer at the end of this block flushes its buffer. The finally
                    // block still closes the duplicate if the subclass throws.
                    try (
                            PrintWriter pwDup = new PrintWriter(new BufferedOutputStream(
                                    new FileOutputStream(pfdDup.getFileDescriptor())))) {
                        onDemandDumpAsync(pfdDup, pwDup, args);
                    }
                } finally {
                    safelyClose(pfdDup);
                }
            }).start();
        } catch (Throwable e) {
            // If the thread cannot be created or started, it never took ownership, so the
            // duplicate is closed here before rethrowing.
            safelyClose(pfdDup);
            throw e;
        }
    }

    private static ParcelFileDescriptor dup(ParcelFileDescriptor pfd) {
        try {
            return pfd.dup();
        } catch (IOException ioe) {
            // The IOException is wrapped as unchecked so that onDemandDump needs no throws clause.
            throw new RuntimeException(ioe);
        }
    }

    private static void safelyClose(ParcelFileDescriptor pfd) {
        try {
            // Close failures are swallowed so that cleanup cannot replace an exception already in
            // flight.
            pfd.close();
        } catch (IOException ignored) {
        }
    }
}
