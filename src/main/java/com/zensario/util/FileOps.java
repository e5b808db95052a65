/*
 * Wraps java.io.File operations so that a refused filesystem operation logs a warning instead of
 * throwing. It also builds storage-usage statistics for a category directory under
 * Preference.DB_DIR. The yearly, monthly and daily builders each gather, per period, the
 * directories holding that period's data and total their sizes with commons-io. They update a
 * display unit through SizeUnit.getUnit, then hand the raw byte counts to buildStatsResult, which
 * converts every value to the final unit. Each result is a JSON object with a unit and a values
 * array of id, label and value entries.
 */
package com.zensario.util;

import com.zensario.ErrorType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.SizeUnit;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class FileOps {
    private static final Logger logger = Logger.getLogger(FileOps.class.getName());

    private FileOps() {
    }

    public static void createDirectory(String directoryPath) {
        createDirectory(new File(directoryPath));
    }

    /**
     * A null argument or an existing path is a no-op; mkdirs also creates missing parents, and a
     * failure is only logged.
     */
    public static void createDirectory(File directory) {
        if (directory != null && !directory.exists()) {
            if (!directory.mkdirs()) {
                logger.log(Level.WARNING, new StringBuilder("Unable to create directory ").append(directory.getAbsolutePath()).toString());
            }

        }
    }

    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isFile()) {
            if (!file.delete()) {
                logger.log(Level.WARNING, new StringBuilder("Unable to delete file ").append(file.getAbsolutePath()).toString());
            }
        } else {
            // A directory is deleted only when it is empty or cannot be listed; a non-empty one
            // stays in place with a warning, so callers must clear children first.
            File[] childFiles = file.listFiles();

            if (childFiles == null || childFiles.length <= 0) {
                if (!file.delete()) {
                    logger.log(Level.WARNING, new StringBuilder("Unable to delete file ").append(file.getAbsolutePath()).toString());
                }
            } else {
                logger.log(Level.WARNING, new StringBuilder("Unable to delete file ").append(file.getAbsolutePath()).append(" which is a directory and has files").toString());
            }
        }
    }

    public static void deleteIfEmptyDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return;
        }

        File[] files = directory.listFiles();
        // A null listing, meaning not a directory or an I/O error, and any child entry both leave
        // the directory untouched.
        if (files == null || files.length > 0) {
            return;
        }

        if (directory.delete()) {
            logger.info(new StringBuilder("Deleted empty directory ").append(directory.getAbsolutePath()).toString());
        }
    }

    public static void forEachFile(File[] files, Consumer<File> fileConsumer) {
        if (files == null) {
            return;
        }

        for (File file : files) {
            fileConsumer.accept(file);
        }
    }

    public static void renameFile(File oldFile, File newFile) {
        if (oldFile == null || !oldFile.exists()) {
            return;
        }

        if (!oldFile.renameTo(newFile)) {
            logger.log(Level.WARNING
                    , new StringBuilder("Unable to rename file ").append(oldFile.getAbsolutePath()).append(" to ").append(newFile.getAbsolutePath()).toString());
        }
    }

    /**
     * Null or a regular file is rejected with INVALID_PARAMETER, while a missing path yields false
     * because listFiles returns null for it.
     */
    public static boolean hasChildFiles(File file) {
        if (file == null || file.isFile()) {
            throw ErrorType.INVALID_PARAMETER.newException();
        }

        File[] files = file.listFiles();

        if (files != null && files.length > 0) {
            return true;
        } else {
            return false;
        }

    }

    public static InputStream getResourceStream(Class<?> app, String path) {
        // Fails fast with NullPointerException when the resource is absent, instead of returning
        // null.
        return Objects.requireNonNull(app.getResourceAsStream(path));
    }

    /**
     * Subdirectory names are read by their first four characters as a year, and the smallest
     * becomes the first year, with the range running to the current year; a non-numeric name
     * counts as the current year, so it cannot extend the range.
     */
    public static JsonObject buildYearlyStats(String category) {
        File dbDomainDir = Preference.DB_DIR.getDirectory(category);
        File[] firstYears = dbDomainDir.listFiles(File::isDirectory);

        int firstYear;
        if (firstYears == null || firstYears.length == 0) {
            // A missing category directory, or one with no subdirectories, gives the KB unit and
            // an empty values list.
            return new JsonObject("unit", SizeUnit.KB, "values", new JsonArray());
        }
        firstYear = firstYears != null && firstYears.length != 0 ? Arrays.stream(firstYears).mapToInt((file) -> {
            String yyyyBuildTime = file.getName();
            if (yyyyBuildTime.length() > 4) {
                yyyyBuildTime = yyyyBuildTime.substring(0, 4);
            }

            try {
                return Integer.parseInt(yyyyBuildTime);
            } catch (NumberFormatException e) {
                return Year.now().getValue();
            }
        }).min().getAsInt() : Year.now().getValue();

        int lastYear = Year.now().getValue();
        SizeUnit standardUnit = SizeUnit.KB;
        JsonArray valueArray = new JsonArray();

        for (int year = firstYear; year <= lastYear; ++year) {
            String id = String.valueOf(year);
            String yyyy = id;
            File directory = dbDomainDir;
            List<File> fileList = new ArrayList<>();
            File candidate;
            // A directory named exactly the four-digit year is used on its own; otherwise every
            // top-level subdirectory whose name begins with that year is summed.
            if ((candidate = new File(directory, yyyy)).isDirectory() && candidate.exists()) {
                fileList.add(candidate);
            } else {
                forEachFile(directory.listFiles(), (child) -> {
                    if (child.isDirectory() && child.getName().startsWith(yyyy)) {
                        fileList.add(child);
                    }

                });
            }

            long size = totalSize(fileList);
            // The unit is updated with each period's size, passing the previous choice in, and
            // only the final choice is applied to all values in buildStatsResult.
            standardUnit = SizeUnit.getUnit(size, standardUnit);
            valueArray.addObject((o) -> {
                o.putString("id", id);
                o.putString("label", id);
                o.putLong("value", size);
            });
        }

        return buildStatsResult(standardUnit, valueArray);
    }

    /**
     * For each month, a nested yyyy/mm directory is tried first, then top-level directories whose
     * name starts with the year followed by the two-digit month; for month 3 that is <yyyy>/03,
     * then the prefix <yyyy>03. All twelve months are emitted, with 0 where no directory matched.
     */
    public static JsonObject buildMonthlyStats(String category, int yyyy) {
        File dbDir = Preference.DB_DIR.getDirectory(category);
        JsonArray arr = new JsonArray();
        SizeUnit standardUnit = SizeUnit.KB;

        for (int m = 1; m <= 12; ++m) {
            String mm = String.format("%02d", m);
            String id = mm;
            int year = yyyy;
            File directory = dbDir;
            List<File> fileList = new ArrayList<>();
            File candidate;
            if ((candidate = new File(directory, year + "/" + mm)).isDirectory() && candidate.exists()) {
                fileList.add(candidate);
            } else {
                String prefix = year + id;
                forEachFile(directory.listFiles(), (child) -> {
                    if (child.isDirectory() && child.getName().startsWith(prefix)) {
                        fileList.add(child);
                    }

                });
            }

            long size = totalSize(fileList);
            standardUnit = SizeUnit.getUnit(size, standardUnit);
            arr.addObject((o) -> {
                o.putString("id", id);
                o.putString("label", id);
                o.putLong("value", size);
            });
        }

        return buildStatsResult(standardUnit, arr);
    }

    /**
     * The visit category is read from flat files in category/yyyy/mm, keyed by characters 6 and 7
     * of each file name, so a name shaped yyyyMMdd.ext gives dd, and each day's value is that
     * file's own length. When two files share those characters, the one listed later wins. Other
     * categories are sized per day from directories.
     */
    public static JsonObject buildDailyStats(String category, int yyyy, int mm) {
        Map<String, Long> valueMap = new HashMap<>();
        File dbDir;
        if ("visit".equals(category)) {
            dbDir = Preference.DB_DIR.getDirectory(String.format("%s/%d/%02d", category, yyyy, mm));
            forEachFile(dbDir.listFiles(), (file) -> {
                if (file.isFile() && file.getName().length() > 8) {
                    String date = file.getName().substring(6, 8);
                    valueMap.put(date, file.length());
                }

            });
        } else {
            dbDir = Preference.DB_DIR.getDirectory(category);
            YearMonth ym = YearMonth.of(yyyy, mm);
            int lastDay = ym.lengthOfMonth();

            for (int day = 1; day <= lastDay; ++day) {
                String dd = String.format("%02d", day);
                String dayPath = dd;
                int month = mm;
                int year = yyyy;
                File directory = dbDir;
                List<File> fileList = new ArrayList<>();
                File candidate;
                // Tries three layouts in turn: year/month/day, then year/month/yyyyMMdd, then any
                // top-level directory whose name starts with yyyyMMdd.
                if ((candidate = new File(directory, String.format("%d/%02d/%s", year, month, dayPath))).isDirectory() && candidate.exists()) {
                    fileList.add(candidate);
                } else {
                    File nestedCandidate;
                    if ((nestedCandidate = new File(directory, String.format("%d/%02d/%d%02d%s", year, month, year, month, dayPath))).isDirectory() && nestedCandidate.exists()) {
                        fileList.add(nestedCandidate);
                    } else {
                        String prefix = String.format("%d%02d%s", year, month, dayPath);
                        forEachFile(directory.listFiles(), (child) -> {
                            if (child.isDirectory() && child.getName().startsWith(prefix)) {
                                fileList.add(child);
                            }

                        });
                    }
                }

                long size = totalSize(fileList);
                valueMap.put(dd, size);
            }
        }

        // Every day of the month is emitted in order, with 0 for days absent from valueMap, so the
        // list always has the month's length; an out-of-range month makes YearMonth.of throw
        // DateTimeException.
        YearMonth yearMonth = YearMonth.of(yyyy, mm);
        int lastDayOfMonth = yearMonth.lengthOfMonth();
        JsonArray valueArray = new JsonArray();
        SizeUnit standardUnit = SizeUnit.KB;

        for (int day = 1; day <= lastDayOfMonth; ++day) {
            String dayStr = String.format("%02d", day);
            long size = valueMap.getOrDefault(dayStr, 0L);
            standardUnit = SizeUnit.getUnit(size, standardUnit);
            valueArray.addObject((object) -> {
                object.putString("id", dayStr);
                object.putString("label", dayStr);
                object.putLong("value", size);
            });
        }

        return buildStatsResult(standardUnit, valueArray);
    }

    /**
     * Replaces each raw byte count with a double in the chosen unit, so every entry matches the
     * single unit reported alongside them.
     */
    private static JsonObject buildStatsResult(SizeUnit standardUnit, JsonArray valueArray) {
        valueArray.forEachObject((object) -> {
            object.putDouble("value", standardUnit.get(object.getLong("value")));
        });
        return new JsonObject("unit", standardUnit, "values", valueArray);
    }

    private static long totalSize(List<File> fileList) {
        // sizeOfDirectory totals all files beneath each directory recursively, and an empty list
        // sums to 0.
        return fileList.stream().mapToLong(FileUtils::sizeOfDirectory).sum();
    }

}
