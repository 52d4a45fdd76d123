package lu.fenvorix.nexu;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the product databases in the java.beans XML format.
 */
public final class ProductDatabaseLoader {

    private ProductDatabaseLoader() {
    }

    /**
     * Reads the file; when it does not exist, the resource of the same name that ships with the
     * program; when neither exists, a new empty database. Never null.
     */
    public static <T extends ProductDatabase> T load(Class<T> databaseClass, File xml) {
        try (InputStream in = xml.exists() ? new FileInputStream(xml)
                : ProductDatabaseLoader.class.getResourceAsStream("/" + xml.getName())) {
            final T database = in == null ? databaseClass.getDeclaredConstructor().newInstance()
                    : databaseClass.cast(new XMLDecoder(in).readObject());
            database.setFile(xml);
            return database;
        } catch (IOException | ReflectiveOperationException e) {
            throw new NexuException("Cannot load " + xml, e);
        }
    }

    static void saveAs(ProductDatabase database, File xml) {
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(xml)))) {
            encoder.writeObject(database);
        } catch (IOException e) {
            throw new NexuException("Cannot save " + xml, e);
        }
    }
}
