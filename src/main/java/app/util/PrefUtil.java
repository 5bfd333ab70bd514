package app.util;

import app.ToolsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one Serializable object a class in the app's files, under the class name.
 */
public class PrefUtil {

    private static File file(Class<?> clazz) {
        return new File(ToolsApplication.getInstance().getFilesDir(), clazz.getName());
    }

    /**
     * The saved object, or a new instance when the file is missing or can't be read.
     */
    public static Object loadPref(Class<?> clazz) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(clazz)))) {
            return in.readObject();
        } catch (Exception e) {
            try {
                return clazz.newInstance();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public static void savePref(Object pref) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(pref.getClass())))) {
            out.writeObject(pref);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
