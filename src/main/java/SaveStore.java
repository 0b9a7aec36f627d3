/*
 * Keeps named data records in the MIDP record store "store". Record 1 holds a header: a 5-byte
 * tag, record count, header size, index length and an index of (UTF name, int, short size)
 * entries. Records 2 and up hold the data. importRecords copies a bundled file into the store, and
 * loadIndex reads the header into static fields and leaves the store open. Instances must
 * therefore be created after loadIndex; they find their name in the index, then load, read or
 * rewrite one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
	private String recordName;
	private int recordIndex;
	private ByteArrayOutputStream output;

	private static RecordStore store = null;

	private static int recordCount;
	private static int dataSize;
	private static byte[] index;
	private static byte[][] records;

	/**
	 * Scans the index, skipping the six bytes after each non-matching name; an unknown name leaves
	 * recordIndex at 0. Index i maps to store record i + 2.
	 */
	public SaveStore(String name) throws Exception {
		this.recordName = name;
		this.recordIndex = 0;
		this.output = null;

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(index));

		for(int i = 0; i < recordCount; ++i) {
			if(in.readUTF().equals(this.recordName)) {
				int size = in.readInt();
				short count = in.readShort();
				this.recordIndex = i;
				break;
			}

			in.skip(6);
		}

		in.close();
	}

	public final void loadRecord() throws Exception {
		records[recordIndex] = store.getRecord(recordIndex + 2);
	}

	/**
	 * Writes back only when the record was loaded. Written bytes overwrite the loaded copy up to
	 * its length, so the stored record never changes size. The cached copy is then released.
	 */
	public final void saveRecord() throws Exception {
		if(records[recordIndex] != null) {
			if(output != null) {
				byte[] buffer = output.toByteArray();

				if(buffer.length > records[recordIndex].length)
					System.out.println(new StringBuffer().append("ERROR: ").append(buffer.length - records[recordIndex].length).toString());

				for(int i = Math.min(buffer.length, records[recordIndex].length); --i >= 0; )
					records[recordIndex][i] = buffer[i];

				store.setRecord(recordIndex + 2, records[recordIndex], 0, records[recordIndex].length);
				output = null;
			}

			records[recordIndex] = null;
		}
	}

	public final DataInputStream openReader() throws Exception {
		return new DataInputStream(new ByteArrayInputStream(records[recordIndex]));
	}

	public final DataOutputStream openWriter() throws Exception {
		return new DataOutputStream(output = new ByteArrayOutputStream());
	}

	/**
	 * Valid means the store has more than one record and record 1 begins with "MFS00".
	 */
	public static final boolean hasValidStore() {
		boolean valid = false;
		openStore(false);

		try {
			if(store.getNumRecords() > 1)
				valid = (new String(store.getRecord(1), 0, 5)).equals("MFS00");
		} catch(Exception ex) {}

		closeStore();
		return valid;
	}

	/**
	 * The header counts are read just after the file's 5-byte tag. The file is then reopened so
	 * that its first dataSize bytes, tag included, become record 1. Record data follows in index
	 * order: existing slots are overwritten, missing ones appended, and record 1 is written last.
	 */
	public static final void importRecords(String name, int type) throws Exception {
		openStore(true);
		int count = store.getNumRecords();
		DataInputStream stream;
		(stream = ResourceLoader.open(name)).skip(5);
		recordCount = stream.readShort();
		dataSize = stream.readShort();
		index = new byte[stream.readShort()];
		stream.readFully(index);
		stream.close();
		stream = ResourceLoader.open(name);
		byte[] buffer = new byte[dataSize];
		stream.readFully(buffer);

		// For an empty store, a placeholder is added so that the data records start at id 2.
		if(count == 0)
			store.addRecord(new byte[5], 0, 5);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(index));

		for(int i = 0; i < recordCount; i++) {
			String recordName = in.readUTF();
			int size = in.readInt();
			byte[] data = new byte[in.readShort()];
			stream.readFully(data);
			ResourceLoader.sleep(250);

			if(1 + i < count)
				store.setRecord(i + 2, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		}

		in.close();
		store.setRecord(1, buffer, 0, buffer.length);
		stream.close();
		closeStore();
	}

	public static final void loadIndex() throws Exception {
		openStore(false);
		DataInputStream in;
		(in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).skip(5);
		recordCount = in.readShort();
		dataSize = in.readShort();
		index = new byte[in.readShort()];
		records = new byte[recordCount][];
		in.readFully(index);
		in.close();
	}

	private static void openStore(boolean create) {
		try {
			store = RecordStore.openRecordStore("store", create);
		} catch(Exception ex) {}
	}

	private static void closeStore() {
		try {
			store.closeRecordStore();
			store = null;
		} catch(Exception ex) {}
	}
}
