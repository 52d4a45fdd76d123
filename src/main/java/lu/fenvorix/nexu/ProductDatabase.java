package lu.fenvorix.nexu;

import java.io.File;

/**
 * A database kept as an XML file in the home folder; ProductDatabaseLoader reads and writes it.
 */
public abstract class ProductDatabase {

	private File file;

	void setFile(File file) {
		this.file = file;
	}

	/**
	 * Writes the database back to the file it was loaded from; a database being read has no file
	 * yet and is not written.
	 */
	protected void save() {
		if (file != null) {
			ProductDatabaseLoader.saveAs(this, file);
		}
	}
}
