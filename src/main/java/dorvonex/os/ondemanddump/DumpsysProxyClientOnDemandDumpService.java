/*
 * Builds a dump on the background thread by printing the subclass text from dumpState and then
 * copying each file from getDumpFiles line by line. onCreate sets the service's display name from
 * its manifest label, or from the short component name when no label exists. That name appears
 * only in the per-file error line, so onCreate must have run before a dump for it to be non-null.
 */
package dorvonex.os.ondemanddump;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class DumpsysProxyClientOnDemandDumpService extends AsyncOnDemandDumpService {
    /**
     * Stays null until onCreate runs.
     */
    private String mName;

    public String getAppName() {
        return mName;
    }

    /**
     * Returns any data to be written directly to the
     * {@link java.io.FileDescriptor}.
     *
     */
    public String dumpState() {
        // The empty default causes onDemandDumpAsync to print nothing for the state section.
        return "";
    }

    /**
     * Returns any data to be written directly to the
     * {@link java.io.FileDescriptor}.
     */
    public String dumpState(String[] args) {
        // By default the args are dropped; overriding this overload lets a subclass react to the
        // dump arguments.
        return dumpState();
    }

    /**
     * Returns the dump files in their intended order, which will be
     * cat'ed to the output in the same order.
     */
    public List<File> getDumpFiles() {
        // An empty list also suppresses the "Dumping files from client:" header.
        return new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final ComponentName componentName = new ComponentName(this, this.getClass());
        try {
            final ServiceInfo serviceInfo = getPackageManager()
                    .getServiceInfo(componentName, 0 /* 0: intentional */);
            // nonLocalizedLabel is set only for a literal label string, so a label given as a
            // resource falls back to the flattened component name.
            CharSequence name = serviceInfo.nonLocalizedLabel;
            mName = name != null ? name.toString() : componentName.flattenToShortString();
        } catch (PackageManager.NameNotFoundException e) {
            // The component is this service itself, so lookup failure is unexpected and crashes
            // onCreate.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDemandDumpAsync(
            ParcelFileDescriptor fd,
            PrintWriter pw,
            String[] args) {
        final String text = dumpState(args);
        // An empty result is skipped so that no blank line is written.
        if (!text.equals("")) {
            pw.println(text);
        }
        final List<File> dumpFiles = getDumpFiles();
        if (!dumpFiles.isEmpty()) {
            pw.println("Dumping files from client:");
        }
        for (File f : dumpFiles) {
            // Each file is opened and closed on its own. An IOException prints one note and moves
            // on to the next file, and lines already copied stay in the output.
            try (BufferedReader bf = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = bf.readLine()) != null) {
                    pw.println(line);
                }
            } catch (IOException e) {
                pw.println("Dump from " + mName + " encountered IOException.");
            }
        }
    }
}
