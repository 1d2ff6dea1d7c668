/*
 * Lets the user replace the stored machines and groups with the contents of a CSV file, or write
 * them out to a new CSV file on external storage. The import button opens a document picker
 * (request code 1). The picked document is copied to a cache file and handed to importCsv, which
 * reads it twice: first to insert groups, then to insert machines that pass validation, keeping a
 * text log of rejected rows. The export button runs exportCsv, which may first ask for storage
 * write permission (request code 2) and resumes from onRequestPermissionsResult. It then writes
 * each group row followed by its machines and shows ExportFinishedDialog, which can share the
 * file. Both directions use one column layout: 0–6 machine fields, 7 group id, 8 group name, 9
 * group sort, 10 optional IP, 11 optional SecureOn.
 */
package co.uk.meldatec.wakeonlan;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.uk.meldatec.wakeonlan.ui.BaseActivity;
import co.uk.meldatec.wakeonlan.utils.DatabaseHelper;
import co.uk.meldatec.wakeonlan.utils.NetworkUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Host screen with a toolbar and Up navigation; all import and export work happens in the nested
 * fragment it attaches.
 */
public class ImportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first because the toolbar passed to setSupportActionBar is looked
        // up from it.
        setContentView(R.layout.activity_import);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Only on first creation: after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ImportExportFragment())
                    .commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is handled as Back, so it returns to the previous screen rather than starting a new
        // parent activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Owns the two buttons and every step of import and export, and receives the picker and
     * permission results addressed to it.
     */
    public static class ImportExportFragment extends Fragment {
        /**
         * A public no-argument constructor is needed so the framework can recreate the fragment
         * after process death or rotation.
         */
        public ImportExportFragment() {
        }

        /**
         * Is this string blank?
         *
         * @param string the string to check
         * @return whether the string is blank.
         */
        public static boolean isBlank(String string) {
            // Whitespace-only text counts as blank, so "  " and null both return true while "0"
            // returns false.
            return string == null || string.trim().length() == 0;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            super.onActivityResult(requestCode, resultCode, resultData);
            // Code 1 is the one pickCsvFile uses; results for other codes pass through without
            // action, and a cancelled pick (result not OK) imports nothing.
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    // Pull that URI using resultData.getData().
                    Uri uri = resultData.getData();

                    // Copy to cache
                    ParcelFileDescriptor parcelFileDescriptor;
                    try {
                        // Opened read-only; a null descriptor or any exception here ends the
                        // handler before any table is touched.
                        parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
                        if (parcelFileDescriptor == null) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("MainActivity", "File not found.");
                        return;
                    }
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    uri = resultData.getData();
                    // Content URIs have no usable file path, so the bytes are copied into a fresh
                    // import-*.csv file in the cache directory, which importCsv can open twice as
                    // a plain File. If the copy fails, the original URI is kept and its path is
                    // used as is.
                    if (uri.getScheme().equals("content")) {
                        try {
                            InputStream in = new FileInputStream(fileDescriptor);
                            File outFile = File.createTempFile("import-", ".csv", getActivity().getCacheDir());
                            OutputStream out = new FileOutputStream(outFile);
                            // Copies in 1024-byte chunks until read returns -1 at end of stream,
                            // writing only the count actually read each time.
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                            in.close();

                            // write the output file
                            out.flush();
                            out.close();
                            uri = Uri.fromFile(outFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            uri = resultData.getData();
                        }
                    }
                    try {
                        // The descriptor is closed once the copy is done, or straight away for
                        // non-content URIs; a close failure is only printed.
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Do it
                    importCsv(new File(uri.getPath()));
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            try {
                // Code 2 matches the request made in exportCsv. On a grant, exportCsv runs again
                // and now passes its permission check. Only the first result is read because only
                // one permission is requested; an empty array would throw and be logged by the
                // catch below.
                switch (requestCode) {
                    // Export CSV file
                    case 2:
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            exportCsv();
                        } else {
                            Toast.makeText(getActivity(), "Permission Denied", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            } catch (Exception e) {
                Log.e("ImportActivity", "Error checking permission result", e);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Listeners are attached only if the layout contains each button, so a layout without
            // one of them still inflates.
            View rootView = inflater.inflate(R.layout.fragment_import, container, false);

            View importButton = rootView.findViewById(R.id.import_csv_button);
            if (importButton != null) importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickCsvFile();
                }
            });

            View exportButton = rootView.findViewById(R.id.export_csv_button);
            if (exportButton != null) exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exportCsv();
                }
            });
            return rootView;
        }

        private void pickCsvFile() {
            // GET_CONTENT with the OPENABLE category limits the picker to items that can be opened
            // as streams; the result arrives in onActivityResult under code 1.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Filter to show only text files.
            intent.setType("text/*");

            startActivityForResult(Intent.createChooser(intent, getString(R.string.activity_import_csv_chooser_title)), 1);
        }

        /**
         * Replaces both tables with the file's contents. A group that fails to insert, or a
         * machine that fails to parse, validate or insert, is skipped and described in errorLog,
         * so one bad row does not stop the rest. Failures that escape the per-row handlers, such
         * as a read error, end with an error toast.
         */
        private void importCsv(File loadedFile) {
            CSVReader reader = null;
            try {
                // Open the file before anything is cleared
                reader = new CSVReader(new FileReader(loadedFile), ',');
                String[] lineContent = reader.readNext(); //skip header
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
                // Both tables are emptied before any row is read, and the fixed group with id 0,
                // named Bookmarked, with sort -1 is recreated at once so machines can refer to it.
                databaseHelper.clearTable("Machines");
                databaseHelper.clearTable("Groups");
                databaseHelper.insertGroupWithId(0, "Bookmarked", -1);

                int lineNumber = 1;
                int failedGroupCount = 0;
                int failedMachineCount = 0;
                StringBuilder errorLog = new StringBuilder();
                // First pass: groups
                while ((lineContent = reader.readNext()) != null) {
                    // A group line has empty machine columns and filled group columns
                    if (lineContent.length >= 10 && isBlank(lineContent[0]) && isBlank(lineContent[1]) && isBlank(lineContent[2]) && isBlank(lineContent[3]) && isBlank(lineContent[4]) && isBlank(lineContent[5]) && isBlank(lineContent[6]) && !isBlank(lineContent[7]) && !isBlank(lineContent[8]) && !isBlank(lineContent[9])) {
                        try {
                            // Add group
                            int groupId = Integer.parseInt(lineContent[7]);
                            String groupName = lineContent[8];
                            int groupSort = Integer.parseInt(lineContent[9]);
                            // Skips any row that restates the fixed group: name Bookmarked, id 0
                            // or sort -1. An exported row such as ",,,,,,,0,Bookmarked,-1" is
                            // therefore ignored, since that group was already inserted above.
                            if (!groupName.equals("Bookmarked") && groupId != 0 && groupSort != -1)
                                databaseHelper.insertGroupWithId(groupId, groupName, groupSort);
                        } catch (Exception e) {
                            failedGroupCount++;
                            errorLog.append("-----------------------------\n");
                            // Each log entry has a separator line, a timestamp, the line number
                            // and all raw fields quoted inside [[ ]], followed by the error
                            // message.
                            errorLog.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(" - Error adding group at line ").append(lineNumber).append(". [[");


                            for (String s : lineContent) {
                                errorLog.append("\"").append(s).append("\",");
                            }
                            errorLog.append("]]\n");
                            // Uses the exception's toString when its message is null or empty, so
                            // the entry always names at least the exception type.
                            errorLog.append("Error Message: ").append((e.getMessage() != null && e.getMessage().length() > 0) ? e.getMessage() : e.toString());
                        }
                    }

                    lineNumber++;
                }
                // The reader only moves forward, so it is closed and the file reopened. Because
                // every group is inserted before any machine is read, the groupExists check
                // further down succeeds even when a machine row comes before its group row.
                reader.close();

                // Second pass: machines
                reader = new CSVReader(new FileReader(loadedFile), ',');
                lineNumber = 1;
                lineContent = reader.readNext(); // skip header
                while ((lineContent = reader.readNext()) != null) {
                    // Accepts 10, 11 or 12 columns, the last two being the optional IP and
                    // SecureOn values. A row with any other column count gets a "not formatted"
                    // log entry, which alone is enough to trigger the finished-with-errors
                    // message.
                    if (lineContent.length == 10 || lineContent.length == 11 || lineContent.length == 12) {
                        // A machine line has filled machine columns and empty group name and sort
                        if (!isBlank(lineContent[0]) && !isBlank(lineContent[1]) && !isBlank(lineContent[2]) && !isBlank(lineContent[3]) && !isBlank(lineContent[4]) && !isBlank(lineContent[5]) && !isBlank(lineContent[6]) && !isBlank(lineContent[7]) && isBlank(lineContent[8]) && isBlank(lineContent[9])) {
                            try {
                                // Add machine
                                StringBuilder errors = new StringBuilder();
                                int machineId = 0;
                                try {
                                    machineId = Integer.parseInt(lineContent[0]);
                                } catch (Exception e) {
                                    errors.append("Machine ID isn't a number.. CSV Value: ").append(lineContent[0]).append("\n");
                                }
                                String machineHostname = lineContent[1];
                                String machineBroadcastIp = lineContent[2];
                                String machineMacAddress = lineContent[3];
                                int machinePortNumber = 0;
                                try {
                                    machinePortNumber = Integer.parseInt(lineContent[4]);
                                } catch (Exception e) {
                                    errors.append("Machine port number isn't a number.. CSV Value: ").append(lineContent[4]).append("\n");
                                }

                                String machineColor = lineContent[5];
                                int machineSortId = 0;
                                try {
                                    machineSortId = Integer.parseInt(lineContent[6]);
                                } catch (Exception e) {
                                    errors.append("Machine sort number number isn't a number.. CSV Value: ").append(lineContent[6]).append("\n");
                                }
                                int groupId = 0;
                                try {
                                    groupId = Integer.parseInt(lineContent[7]);
                                } catch (Exception e) {
                                    errors.append("Machine group id isn't a number.. CSV Value: ").append(lineContent[7]).append("\n");
                                }

                                // Validate
                                if (machineId < 0) errors.append("Machine ID should be a number higher than 0. CSV Value: ").append(machineId).append("\n");
                                // Accepts either four dot-separated groups of one to three digits,
                                // or a host name made of letter-and-digit labels of up to 63
                                // characters, with hyphens only inside a label, at most 255
                                // characters in total and an optional trailing dot.
                                if (!(machineBroadcastIp.matches("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})") || machineBroadcastIp.matches("^(?=.{1,255}$)[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?(?:\\.[0-9A-Za-z](?:(?:[0-9A-Za-z]|-){0,61}[0-9A-Za-z])?)*\\.?$"))) // regex for IP addresses and host names
                                    errors.append("Broadcast address doesn't look like an IP address! CSV Value: ").append(machineBroadcastIp).append("\n");

                                try {
                                    // The address must parse to exactly 6 bytes; a parser
                                    // IllegalArgumentException produces the same message as a
                                    // wrong length.
                                    if (NetworkUtils.parseMacAddress(machineMacAddress).length != 6)
                                        errors.append("MAC address doesn't look like a MAC address! CSV Value: ").append(machineMacAddress).append("\n");
                                } catch (IllegalArgumentException e) {
                                    errors.append("MAC address doesn't look like a MAC address! CSV Value: ").append(machineMacAddress).append("\n");
                                }

                                // Accepts 0 through 65535, the range of a 16-bit UDP port; for
                                // example, 70000 is rejected.
                                if (machinePortNumber < 0 || machinePortNumber > 65535) {
                                    errors.append("Port number should be a number between 0 and 65535. CSV Value: ").append(machinePortNumber).append("\n");
                                }

                                if (machineSortId < 0)
                                    errors.append("Machine sort ID should be a number higher than 0. CSV Value: ").append(machineSortId).append("\n");
                                if (groupId < 0)
                                    errors.append("Machine group ID must be a number higher than 0. CSV Value: ").append(groupId).append("\n");
                                // Checked against the database, which at this point holds only the
                                // Bookmarked group plus the groups inserted by the first pass.
                                if (!databaseHelper.groupExists(groupId))
                                    errors.append("Machine group doesn't exist in this CSV file. CSV Value: ").append(groupId).append("\n");
                                // A row with any error is aborted here; the catch below counts it
                                // as a failed machine and logs all collected messages at once.
                                if (errors.length() > 0) throw new Exception(errors.toString());

                                // Add machine
                                String machineIpAddress = "";
                                if (lineContent.length > 10 && !isBlank(lineContent[10]))
                                    machineIpAddress = lineContent[10];
                                String machinePassword = "";
                                if (lineContent.length > 11 && !isBlank(lineContent[11]))
                                    machinePassword = lineContent[11];
                                // The machine keeps the id given in the CSV, which is what lets
                                // exported files round-trip with their ids unchanged.
                                databaseHelper.insertMachineWithId(machineId, machineHostname, machineIpAddress, machineBroadcastIp, machineMacAddress, machinePortNumber, machinePassword, groupId, "", machineColor, machineSortId);
                            } catch (Exception e) {
                                failedMachineCount++;
                                errorLog.append("-----------------------------\n");
                                errorLog.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(" - Error adding machine at line ").append(lineNumber).append(". [[");


                                for (String s : lineContent) {
                                    errorLog.append("\"").append(s).append("\",");
                                }
                                errorLog.append("]]\n");
                                errorLog.append("Error Message: ").append((e.getMessage() != null && e.getMessage().length() > 0) ? e.getMessage() : e.toString());
                            }
                        }
                    } else {
                        errorLog.append("Line ").append(lineNumber).append(" isn't formatted correctly.\n");
                    }
                    lineNumber++;
                }
                // Logged at error level whether or not anything failed, as a summary of both
                // passes.
                Log.e("ImportActivity", "Group failed count: " + failedGroupCount + " Machine failed count: " + failedMachineCount);
                if (errorLog.length() > 0) {
                    try{
                        // The log file name is stamped to the second. mkdirs returns false when
                        // the folder already exists, so the info message appears only the first
                        // time the folder is created.
                        String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WakeOnLan/wol-import-error-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".txt";
                        boolean mkdirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WakeOnLan/").mkdirs();
                        if (mkdirs) {
                            Log.i("ExportCSV", "Created WakeOnLan directories");
                        }
                        FileWriter writer = new FileWriter(logFilePath);
                        writer.append(errorLog.toString());
                        writer.flush();
                        writer.close();
                    }catch(Exception e){
                        Log.e("ImportCSV", "File write failed: " + e.toString());
                    }
                    // The finished-with-errors message is shown even if writing the log file
                    // failed, because the decision rests only on errorLog being non-empty.
                    Toast.makeText(getActivity(), getString(R.string.activity_import_finished_with_errors), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.activity_import_finished), Toast.LENGTH_SHORT).show();
                }
                reader.close();
            } catch (Exception e) {
                Log.e("ImportCSV", "Failed to import", e);
                Toast.makeText(getActivity(), getString(R.string.activity_import_export_error) + e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                try {
                    // Closes the reader on the exception path as well, where the close above was
                    // never reached; a failure in this close is ignored.
                    if (reader != null) reader.close();
                } catch (IOException ignored) {
                }
            }

        }

        /**
         * Writes every group and its machines to a new CSV file in the WakeOnLan folder on
         * external storage, then offers to share it. If permission has to be requested, this call
         * returns early and runs again from onRequestPermissionsResult.
         */
        public void exportCsv() {
            // Permission
            try {
                // Runtime permission applies only from API 23; below that the manifest grant is
                // enough. A failure while checking is logged and the export continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean hasWritePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    if (!hasWritePermission) {
                        this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.e("ImportActivity", "error checking permission for export", e);
            }

            // Database
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());

            // File path
            int retryCount = 1;
            // The name is stamped to the minute. If that file exists, a counter is appended: for
            // example, wol-…-14-05.csv taken leads to wol-…-14-05-1.csv, then -2 and so on. The
            // timestamp is recomputed on each attempt.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WakeOnLan/wol-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + ".csv";
            boolean mkdirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WakeOnLan/").mkdirs();
            if (mkdirs) {
                Log.i("ExportCSV", "Created WakeOnLan directories");
            }
            while (new File(filePath).exists()) {
                filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WakeOnLan/wol-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + "-" + retryCount + ".csv";
                retryCount++;
            }

            // Write
            try {
                CSVWriter writer = new CSVWriter(new FileWriter(filePath), ',');
                // Twelve header names in the same column order importCsv reads; the import skips
                // this first row without checking it.
                writer.writeNext(new String[]{"machine_id", "machine_name", "machine_broadcastip", "machine_mac", "machine_port", "machine_colour", "machine_sort", "group_id", "group_name", "group_sort", "machine_ip","secure_on"});

                // Groups & machines
                Cursor groupsCursor = databaseHelper.getGroupsWithMachineCounts(true, false);
                while(groupsCursor.moveToNext()){
                    // Group
                    writer.writeNext(new String[] {"", "", "", "", "", "", "", groupsCursor.getString(groupsCursor.getColumnIndex("_id")), groupsCursor.getString(groupsCursor.getColumnIndex("name")), groupsCursor.getString(groupsCursor.getColumnIndex("sort")), "", ""});

                    // A separate cursor is queried for each group's machines and closed after that
                    // group's rows are written, so only one machine cursor is open at a time.
                    Cursor machinesCursor = databaseHelper.getMachinesInGroup(groupsCursor.getLong(groupsCursor.getColumnIndex("_id")));
                    while(machinesCursor.moveToNext()){
                        writer.writeNext(new String[] {
                                // Machine
                                machinesCursor.getString(machinesCursor.getColumnIndex("_id")),
                                machinesCursor.getString(machinesCursor.getColumnIndex("hostname")),
                                machinesCursor.getString(machinesCursor.getColumnIndex("broadcastip")),
                                machinesCursor.getString(machinesCursor.getColumnIndex("mac")),
                                machinesCursor.getString(machinesCursor.getColumnIndex("port")),
                                machinesCursor.getString(machinesCursor.getColumnIndex("colour")),
                                machinesCursor.getString(machinesCursor.getColumnIndex("mSort")),

                                // Group
                                groupsCursor.getString(groupsCursor.getColumnIndex("_id")),
                                "",
                                "",
                                machinesCursor.getColumnIndex("ip") != -1 ? // Empty if the cursor has no IP column
                                        machinesCursor.getString(machinesCursor.getColumnIndex("ip"))
                                        : "",
                                machinesCursor.getColumnIndex("SecureOn") != -1 ? // Empty if the cursor has no SecureOn column
                                        machinesCursor.getString(machinesCursor.getColumnIndex("SecureOn"))
                                        : ""
                            });
                    }
                    machinesCursor.close();
                }
                groupsCursor.close();

                // Closing the writer flushes the rows to the file, so the dialog below only
                // appears after the data is written.
                writer.close();

                // Finish dialog
                ExportFinishedDialog exportFinishedDialog = ExportFinishedDialog.newInstance(filePath);
                exportFinishedDialog.show(getActivity().getSupportFragmentManager(), "finisheddialog");
            } catch (IOException e) {
                // Show error
                Toast.makeText(getActivity(), getString(R.string.activity_import_export_error) + e.getMessage(), Toast.LENGTH_LONG).show();

                // Delete file
                Log.e("ExportCSV", "Error writing", e);
                // A partly written file is deleted after a write error so it is not left behind;
                // if deletion fails, that is only logged.
                if(new File(filePath).exists() && !new File(filePath).delete()) {
                    Log.e("ExportCSV", "Failed to delete " + filePath);
                }
            }
        }

        /**
         * Tells the user where the export went and offers to share the file. The path is kept in
         * the fragment arguments, so it is still there when the dialog is recreated.
         */
        public static class ExportFinishedDialog extends DialogFragment {
            /**
             * A public no-argument constructor is needed so the framework can recreate the dialog;
             * values are passed only through newInstance.
             */
            public ExportFinishedDialog(){

            }
            /**
             * Stores the exported path under the key "path", where both the dialog content and the
             * share action read it.
             */
            public static ExportFinishedDialog newInstance(String exportedFilePath){
                ExportFinishedDialog exportFinishedDialog = new ExportFinishedDialog();
                Bundle bundle = new Bundle();
                bundle.putString("path", exportedFilePath);
                exportFinishedDialog.setArguments(bundle);
                return exportFinishedDialog;
            }

            @NonNull
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The content string is a format string into which the path is inserted with
                // String.format.
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity())
                        .title(R.string.activity_import_export_finished_dialog_title)
                        .content(String.format(getString(R.string.activity_import_export_finished_dialog_content), getArguments().getString("path")))
                        .positiveText(getString(R.string.activity_import_export_finished_dialog_positive))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);

                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + getArguments().getString("path")));
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.activity_import_export_finished_dialog_share_title)));
                            }
                        })
                        .negativeText(R.string.activity_import_export_finished_dialog_negative);
                // The negative button has no callback of its own, so pressing it just closes the
                // dialog.
                return dialogBuilder.build();
            }
        }
    }
}
