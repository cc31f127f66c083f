import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * One record store by name; records are read and written whole.
 */
public class SaveStore {
	private String name;

	public SaveStore(String name) {
		this.name = name;
	}

	/**
	 * The record, or null when there is none.
	 */
	public byte[] read(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				return store.getRecord(id);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets the record, or adds it when it does not exist yet.
	 */
	public void write(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				store.setRecord(id, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
