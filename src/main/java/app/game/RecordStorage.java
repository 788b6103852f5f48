/*
 * Wraps the MIDP record store so each call opens a named store, does one read or write and closes
 * it, holding no store open between calls. Records hold one byte or a string's bytes in the
 * platform default encoding, addressed by record ID. Failures are printed and swallowed, and reads
 * then return 0, null or a zero count.
 */
package app.game;

import javax.microedition.rms.RecordStore;

public class RecordStorage {
	
	/**
	 * Creates a record store.  If a store with the provided
	 * name already exists, it is deleted and created again empty.
	 * @param storename the name of the store to create or reset
	 */
	public void resetStore(String storename) {
		// Deleting first and then opening with creation on leaves the store existing and empty,
		// and closing at once means no handle is held afterwards.
		try {
			String[] stores = RecordStore.listRecordStores();
			for(int i = 0; stores != null && i < stores.length; i++) {
				if(stores[i].equals(storename)) {
					deleteStore(storename);
				}
			}
			RecordStore.openRecordStore(storename,true).closeRecordStore();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	public void appendByte(String storename,byte record) {
		RecordStore rs = null;
		try {
			// The store must already exist; otherwise opening throws, the error is printed and
			// nothing is added. The new record's ID returned by addRecord is dropped.
			rs = RecordStore.openRecordStore(storename,false);
			byte[] r = new byte[] {
					record
			};
			rs.addRecord(r, 0, r.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}
	public void appendString(String storename,String record) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storename,false);
			byte[] r = record.getBytes();
			rs.addRecord(r, 0, r.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}
	public byte getRecordByte(String storename,int index) {
		RecordStore rs = null;
		try {
			byte[] r;
			rs = RecordStore.openRecordStore(storename,false);
			// index is an RMS record ID, which starts at 1 and is not reused after a delete,
			// rather than a position in the store.
			r = rs.getRecord(index);
			return r[0];
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
		// Reached only after a failure, so a stored byte of 0 and a failed read look the same to
		// the caller.
		return 0;
	}
	public String getRecordString(String storename,int index) {
		RecordStore rs = null;
		try {
			byte[] r = null;
			rs = RecordStore.openRecordStore(storename,false);
			r = rs.getRecord(index);
			return new String(r);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
		return null;
	}
	public boolean storeExists(String storename) {
		try {
			// Opening with creation off throws when the store is missing, which lands in the catch
			// and yields false.
			RecordStore rs = RecordStore.openRecordStore(storename,false);
			boolean exists = false;
			if(rs != null) {
				exists = true;
			}
			rs.closeRecordStore();
			return exists;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public void deleteStore(String storename) {
		try {
			// Checking the list first makes deleting a missing store do nothing instead of
			// throwing.
			String[] stores = RecordStore.listRecordStores();
			for(int i = 0; stores != null && i < stores.length; i++) {
				if(stores[i].equals(storename)) {
					RecordStore.deleteRecordStore(storename);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void deleteRecord(String storename,int index) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storename,false);
			rs.deleteRecord(index);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}
	public void setRecordByte(String storename,int index,byte record) {
		RecordStore rs = null;
		try {
			// Unlike the other writers this opens with creation on, but setRecord still needs an
			// existing record ID.
			rs = RecordStore.openRecordStore(storename,true);
			byte[] r = new byte[] {
					record
			};
			rs.setRecord(index, r, 0, r.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}
	public void setRecordString(String storename,int index,String record) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storename,false);
			byte[] r = record.getBytes();
			rs.setRecord(index,r,0,r.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}
	public int getRecordCount(String storename) {
		int count = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore(storename,false);
			count = rs.getNumRecords();
			rs.closeRecordStore();
			return count;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	// Closes a store that was opened, also when a read or write on it failed.
	private static void close(RecordStore rs) {
		try {
			if(rs != null) rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
