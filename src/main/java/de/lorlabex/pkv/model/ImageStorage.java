/*
 * Stores image entities as rows while keeping the image files in the image data directory. On the
 * first save a new image's source file is copied there under a random UUID name that keeps the
 * extension, and only the bare file name, card id and dates go into the table. Loading rebuilds
 * the full path, caches each image by id and groups new images by card id in cardMap. Deleting
 * removes the file before the row.
 */
package de.lorlabex.pkv.model;

import de.lorlabex.pkv.Path;

import java.io.File;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.derby.iapi.services.io.FileUtil;

/**
 * The Class ImageStorage.
 */
public class ImageStorage extends DatabaseStorage<Image> {

    /**
     * Instantiates a new image storage.
     *
     * @param storageManager the storage manager
     */
    public ImageStorage(IStorageManager storageManager) {
        super(storageManager);
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorage#save(de.lorlabex.pkv.model.AbstractEntity)
     */
    @Override
    public Image save(Image object) {
        // TODO: Only if File does not belong to the data path yet!

        if (object.getId() == 0) {
            // An unsaved image (id 0) still holds the path of the file chosen by the user.
            File source = new File(object.getFilename());

            String fileName = source.getName();
            // lastIndexOf takes the final suffix with its dot, e.g. "photo.jpg" gives ".jpg",
            // "a.tar.gz" gives ".gz", and a name without a dot gives "".
            int dotPos = fileName.lastIndexOf(".");
            String extension = dotPos >= 0 ? fileName.substring(dotPos) : "";

            // The directory string is concatenated directly, so it has to end with a separator.
            String targetPath = Path.getImageDataPath() + UUID.randomUUID() + extension;
            File target = new File(targetPath);

            File imagePath = target.getParentFile();
            if (!imagePath.exists()) {
                imagePath.mkdirs();
            }
            // This only reports the clash; the copy below still runs.
            if (target.exists()) {
                System.out.println("File " + target.getName() + " already exists!");
            }

            FileUtil.copyFile(source, target);
            System.out.println(String.format("Copied file %s to %s.", source.getPath(), target.getPath()));

            // From now on the filename points at the copy, so delete removes the copy and never
            // the source.
            object.setFilename(target.getPath());
        }

        try {
            object.setModifiedToNow();

            PreparedStatement ps;
            // Id 0 marks an unsaved image; the statements are prepared once and reused through
            // getInsert and getUpdate.
            if (object.getId() == 0) {
                ps = getInsert();
            } else {
                ps = getUpdate();
            }

            File imageFile = new File(object.getFilename());
            // Only the name is stored, not the directory; get prefixes the image data path again.
            ps.setString(1, imageFile.getName());
            if (object.getCard() == null) {
                // Setting null writes SQL NULL into Card_ID for an image without a card.
                ps.setString(2, null);
            } else {
                ps.setInt(2, object.getCard().getId());
            }
            // java.sql.Date keeps no time of day, matching the date columns; created must already
            // be set or getTime fails.
            ps.setDate(3, new Date(object.getCreated().getTime()));
            ps.setDate(4, new Date(object.getModified().getTime()));

            if (object.getId() == 0) {
                // With RETURN_GENERATED_KEYS, executeStatement returns the new identity value,
                // which becomes the id and the cache key.
                object.setId(executeStatement(ps));
                itemCache.put(object.getId(), object);
            } else {
                // Parameter 5 is the WHERE ID of the update statement.
                ps.setInt(5, object.getId());
                executeStatement(ps);
            }
        } catch (SQLException e) {
            // The caller must not take the image for saved, for example add it to its card.
            throw new RuntimeException(e);
        }

        return object;
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.DatabaseStorage#delete(de.lorlabex.pkv.model.AbstractEntity)
     */
    @Override
    public void delete(Image object) {
        // For an unsaved image the filename may still be the user's source file, so nothing is
        // deleted from disk.
        if (object.getId() != 0) {
            File file = new File(object.getFilename());
            if (file.exists()) {
                file.delete();
            }
        }

        // The base class deletes the row and drops the id from the cache.
        super.delete(object);
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.IStorage#get(java.lang.String)
     */
    @Override
    public List<Image> get(String filter) {
        List<Image> result = new ArrayList<Image>();
        try (Statement sta = storageManager.getConnection().createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
            String stmt = "select * from " + getTableName() + " ";
            // The filter is inserted verbatim as the WHERE clause; null or empty selects all rows.
            if (filter != null && filter.length() > 0) {
                stmt += " where " + filter;
            }
            ResultSet rs = sta.executeQuery(stmt);
            while (rs.next()) {
                int id = rs.getInt("ID");
                Image image = null;
                // A cached image is returned as the same instance and is not added to cardMap
                // again, so each image appears there once.
                if (itemCache.containsKey(id)) {
                    image = itemCache.get(id);
                }
                if (image == null) {
                    image = new Image();
                    image.setId(id);
                    String imageFile = rs.getString("Filename");
                    // A bare name is prefixed with the image data path, while a value that already
                    // contains a separator is used as stored.
                    if (!imageFile.contains(File.separatorChar + "")) {
                        imageFile = Path.imageDataPath + imageFile;
                    }
                    image.setFilename(imageFile);
                    image.setCreated(rs.getDate("Created"));
                    image.setModified(rs.getDate("Modified"));

                    // TODO: Später wird man ohne Card nichts anfangen können, dass aber ok ist keine Endlosschleife zu erzeugen, zuerst nur
                    // die IDs basteln und diese dann mit CardStorage abrufen?!?!
                    int cardId = rs.getInt("Card_ID");
                    // getInt returns 0 for SQL NULL, so images without a card are grouped under
                    // key 0.
                    if (!cardMap.containsKey(cardId)) {
                        cardMap.put(cardId, new Vector<Image>());
                    }
                    cardMap.get(cardId).add(image);

                    itemCache.put(id, image);
                }
                result.add(image);

            }

            rs.close();
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            // On failure the partial list is cleared, so callers get an empty list rather than
            // part of the rows.
            result.clear();
        }
        return result;
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.DatabaseStorage#getAll()
     */
    @Override
    public List<Image> getAll() {
        // The base getAll would return only the cached images whenever the cache is non-empty, so
        // this version always queries the table.
        return get(null);
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.DatabaseStorage#getCreateTableStatement()
     */
    @Override
    protected String getCreateTableStatement() {
        // The identity column starts at 1, so a saved image never has id 0, which save relies on
        // to detect new images.
        return "CREATE TABLE " + getTableName() + " (ID integer not null  PRIMARY KEY GENERATED ALWAYS AS IDENTITY  (START WITH 1, INCREMENT BY 1), Filename varchar(500)," +
                "Card_ID int, Created date, Modified date)";
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.DatabaseStorage#getTableName()
     */
    @Override
    protected String getTableName() {
        // The table is named after the class; tableExists upper-cases the name because Derby
        // stores unquoted identifiers in upper case.
        return Image.class.getSimpleName();
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.DatabaseStorage#prepareInsert()
     */
    @Override
    protected PreparedStatement prepareInsert() throws SQLException {
        // RETURN_GENERATED_KEYS lets executeStatement read the generated ID after the insert.
        return storageManager.getConnection().prepareStatement(
                "INSERT INTO " + getTableName() + " (Filename, Card_ID, Created, Modified) VALUES (?,?,?,?)"
                , PreparedStatement.RETURN_GENERATED_KEYS);
    }

    /* (non-Javadoc)
     * @see de.lorlabex.pkv.model.DatabaseStorage#prepareUpdate()
     */
    @Override
    protected PreparedStatement prepareUpdate() throws SQLException {
        // The parameter order here must match the indices that save sets, with the ID last.
        return storageManager.getConnection().prepareStatement(
                "UPDATE " + getTableName() + " SET Filename = ?, Card_ID=?, Created=?, Modified=? WHERE ID=?"
                , PreparedStatement.RETURN_GENERATED_KEYS);
    }

    /** The card map. */
    public Map<Integer, Vector<Image>> cardMap = new HashMap<Integer, Vector<Image>>();

}
