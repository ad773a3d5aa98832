package oracle.ias.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps idxTable as an in-memory copy of the index file's records. It compares it with the file to
 * spot changed entries and writes updates back.
 */
class DiskCacheIdx {

    // Each diskcache file has a corresponding index file
    // This file has an index table which gives the instance number
    // where each cached object is stored
    // Each index record holds: the global instance (header record only),
    // the record instance, padding up to IDX_START and then
    // INST_PER_REC instance entries of INST_SIZE bytes each.

    // block size for each index
    private static final int BASE               = 6;
    /**
     * Instance numbers are stored as INST_SIZE digits of 6 bits each, so 3 bytes hold values below
     * 2^18 = 262144 = MAX_INST.
     */
    private static final int MASK               = 0x3f;
    private static final int REC_PER_BLK  = 8 ;
    private static final int INST_PER_REC  = 64 ;
    private static final int INST_REC_MOD  = MASK;
    private static final int INST_REC_DIV  = BASE;
    
    // instance size in bytes
    static final int    INST_SIZE       = 3;

    // how many instances can there be in one file.
    static final int MAX_INST = 262144;

    // this gives the index offset for the header information
    private static final int      GIDX_REC_TAG =0 ; 
    private static final int      PAD = 28;
    private static final int      IDX_REC_TAG = INST_SIZE;
    private static final int      IDX_START = PAD+IDX_REC_TAG;
    /**
     * RECORDSIZE = 28 + 3 + 3*64 = 223 bytes, so a block of REC_PER_BLK records is 1784 bytes.
     */
    private static final int      RECORDSIZE =  IDX_START + (INST_SIZE*INST_PER_REC);
    private static final int IDX_BUFFER_SIZE = RECORDSIZE*REC_PER_BLK ;

    int gidxInst;                    // points to first free instance
    byte idxTable[][];               // index table as a byte table
    private File idxFile;            // index file
    private RandomAccessFile idxFileHdl; // random access file for the index
    private int buckNum;             // bucket id, debug purposes only
    
    private byte [] idxBuf;
    
    DiskCacheIdx( String path, String fileName,int id) 
        throws IOException {
        idxFile = new File( path, fileName );
        idxFileHdl = null;
        buckNum = id;
        idxBuf = new byte[IDX_BUFFER_SIZE];
        growIdxTable();
        if ( !idxFile.exists() ){  // if it is a new file
            initIdxRecord(0);
        }
    }
 

    // This loads up the idx buf with the block starting at the given
    // index record.
    // returns 0 when the record lies past the end of the file,
    // otherwise the index record following the loaded block.
    private int readIdxBlock(int idx, byte buf[]) throws IOException {
        int ret = 0;
        long fileSize = 0;

        if ( idxFileHdl == null ) {
            idxFileHdl = new RandomAccessFile(idxFile, "rw");
        }

        fileSize = idxFileHdl.length();
        // check incoming record with filesize, to see if we 
        // have exceeded the length of the file
        if ( (idx*RECORDSIZE) >= fileSize ) {
            // Callers treat 0 as end of file.
            return 0;
        }

        idxFileHdl.seek( idx*RECORDSIZE );
        // Near the end of the file fewer bytes may be read; the rest of buf keeps its earlier
        // contents.
        idxFileHdl.read(buf, 0, IDX_BUFFER_SIZE);
        ret = idx+REC_PER_BLK;
        return ret;
    }

    // needs an array
    private int readInst( byte []buf, int offset ) {
        int ret=0 ;
        for (int j = 0; j< INST_SIZE ; j++)
            ret = (ret<<BASE) + buf[offset++];

        return ret;
    }

    /**
     * Inverse of readInst: 4227 is stored as 1, 2, 3. Bits above the 18 low bits are dropped.
     */
    void writeInst( byte [] buf, int offset, int value ) {
        int tmpOff = offset+INST_SIZE-1;
        for (int i = INST_SIZE; i>0 ; i-- ) {
            buf[tmpOff--] = (byte) (value&MASK);
            value = value>>BASE;
        }
    }
    
    boolean updateNeeded () throws IOException {
        boolean ret= false;
        // Loads block 0 into idxBuf. findNextUpdate relies on this when it starts in the first
        // block.
        readIdxBlock(0, idxBuf);  // read the index record 

        for (int j = 0;  j < INST_SIZE ; j++) {
            if ( idxTable[ GIDX_REC_TAG ][ j ] != idxBuf[j]) {
                ret  = true;
                idxTable[ GIDX_REC_TAG ][ j ] = idxBuf[j];
            }
        }
        
        if (ret) {
            // gidxInst is re-read only when the header bytes differ from the local copy.
            gidxInst = readInst( idxBuf, GIDX_REC_TAG );
        }
        return (ret);
    }
    
    // Return the number of a block which has a hole
    int findFree( int startInst ) throws IOException {
        // An instance splits into record (inst >> 6) and slot (inst & 63); instance 130 is record
        // 2, slot 2.
        int idxRec = getIdxRec( startInst );
        int idxInst = getRecInst( startInst );

        for ( ; idxRec < idxTable.length ; idxRec++) {
            for (int i = idxInst; i<INST_PER_REC; i++ ) {
                int offset = IDX_START + (i*INST_SIZE);
                
                // A slot whose bytes are all zero counts as free.
                boolean hole = true;
                for (int j = 0; j<INST_SIZE; j++) {
                    if ( idxTable[idxRec] [ offset++ ] != 0 )
                        hole = false;
                }
                
                if (hole) {
                    return ((idxRec *INST_PER_REC) +i);
                }
            }
            idxInst = 0 ;  // next rec start from 0
        }
        
        // if we have checked every block for a known hole increase file
        // and index
        int newInst = idxTable.length*INST_PER_REC;
        initIdxRecord(idxTable.length);

        // load the new record into buffer
        growIdxTable();
        return (newInst);
    }

    // run up the idx records to check for any newer instance, the return
    // value will be a valid instance number, or a negative value, which
    // means nothing new.
    // We are loading the INstance value from the index record and comparing
    // it to the ones from the global Index table. Any difference will invalidate
    // the memory, and thus the memory object.
    int findNextUpdate( int recBegin ) throws IOException {
        // idxBuf must already hold the block containing recBegin's record, since the first
        // comparison reads it without loading.
        int idxRec = getIdxRec(recBegin);
        int idxInst = getRecInst( recBegin);
        int blkOffset = getBlkOffset( recBegin );
        int ret=0 ;
        int limit = IDX_BUFFER_SIZE;

        // make sure we are not out of bounds on the local index table
        if (idxRec == idxTable.length) 
            growIdxTable();
     
        // -2 means the record instance is unchanged and the record is skipped. -1 means the file
        // record is copied into the local table. A slot number ends the loop.
        while ( (ret = compareIdxRec(idxTable[idxRec], idxBuf, blkOffset,
                                     idxInst)) < 0) {
            if ( ret == -1)
                System.arraycopy( idxBuf, blkOffset, idxTable[ idxRec ],
                                  0, RECORDSIZE);
            idxRec++;
            if (idxRec == idxTable.length) 
                growIdxTable();

            idxInst = 0;
            blkOffset += RECORDSIZE;

            // At the end of a block the next one is loaded; the loop stops when the file ends.
            if (blkOffset == limit) {
                blkOffset = 0;
                if ( readIdxBlock( idxRec, idxBuf) == 0 )
                    break;    // nothing more to deal with
            }
        }
        
        // A slot index becomes an instance number. After end of file ret stays negative, meaning
        // nothing new.
        if ( ret >=0 ) {
            ret += (idxRec *INST_PER_REC);
        }

        if ( ret >0 ) {
            // check with latest number in the local table
            if (getRecInst(ret) == INST_REC_MOD) {
                System.arraycopy( idxBuf, blkOffset, idxTable[ idxRec ], 0, RECORDSIZE);
            }
        }
        return (ret);
    }

    // return values 
    // -2 : record instance unchanged
    // -1 : no entry differs
    //  0 <= x <= max : first entry that differs
    private int compareIdxRec(byte [] x, byte []y, int yOffset, int startInst)  {
        boolean match;
        match = true;
        // Only a scan from slot 0 can skip a record whose instance is unchanged. This depends on
        // writeHeader bumping the record instance on every entry change.
        if (startInst == 0 ) { // check the instance number as well.
            for ( int j = IDX_REC_TAG; j< IDX_REC_TAG + INST_SIZE ;j++) {
                if (x[j] != y[yOffset+j]) {
                    match = false;
                    break;
                }
            }
            if ( match )
                return (-2);
        }

        int offset = IDX_START + startInst*INST_SIZE;
        for (int j = offset; j< RECORDSIZE;j++) {
            if (x[j] != y[yOffset + j]) {
                // Slot of the differing byte: j = IDX_START + 7 gives slot 2.
                return ((j-IDX_START)/INST_SIZE);
            }
        }
        
        return (-1);
    }
    
    /**
     * The table is cleared before initIdxRecord(0), which does not read it. growIdxTable then
     * rebuilds one zeroed block.
     */
    void reset () throws IOException {
        close();
        idxFile.delete();
        idxTable = null;
        initIdxRecord(0);
        growIdxTable();
    }
    
    // initialize the file to something meaningful
    private void initIdxRecord ( int recNo )  throws IOException {
        byte tmp[] = new byte [RECORDSIZE];

        if ( idxFileHdl == null ) {
            idxFileHdl = new RandomAccessFile(idxFile, "rw");
        }
        
        int start = 0;
        
        if ( recNo > 0) {
            start = recNo;
        }

        // zero out the array
        for (int i = 0; i< RECORDSIZE; i++)
            tmp[i] = 0;

        idxFileHdl.seek(start*RECORDSIZE);
        for (int i = 0; i< REC_PER_BLK ; i++) 
            idxFileHdl.write(tmp);
    }

    // Records newInst as the entry for orgInst, bumps the global and
    // record instance counters and writes the changed records to the file.
    void writeHeader( int orgInst, int newInst) throws IOException {

        int idxRec = getIdxRec( orgInst ); 
        int idxOffset = getInstOffset( orgInst );

        // Both the global counter and the record's own counter are bumped on every entry change,
        // which findNextUpdate uses to detect changes.
        gidxInst = incrInst( gidxInst );
        // read the incoming record
        if ( idxFileHdl == null ) {
            idxFileHdl = new RandomAccessFile(idxFile, "rw");
        }

        // increment the local
        int useInst = incrInst( readInst( idxTable[idxRec] , IDX_REC_TAG ) );

        // update the new information
        writeInst( idxTable[ GIDX_REC_TAG ], 0, gidxInst);
        writeInst( idxTable[idxRec], idxOffset, newInst);
        writeInst( idxTable[idxRec], IDX_REC_TAG, useInst);

        //  update the byte array and local copy
        idxFileHdl.seek(GIDX_REC_TAG);
        // Record 0 holds the global instance in its first bytes, so it is always written. Another
        // record is written only when it is not record 0.
        idxFileHdl.write(idxTable[GIDX_REC_TAG]);

        // incase of header
        if (idxRec != 0) {
            idxFileHdl.seek(getRecOffset(orgInst));
            idxFileHdl.write(idxTable[idxRec]);
        }
    }
    
    void close () {
        try {
            if (idxFileHdl != null) {
                idxFileHdl.close();
                idxFileHdl = null;
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Wraps from MAX_INST - 1 to 1, so 0 is never produced. findFree and idxRecordToString treat 0
     * as unused.
     */
    int incrInst (int inst){
        if ( ++inst == MAX_INST)
            inst =  1;
        return (inst);
    }
    
    int length () {
        return idxTable.length;
    }

    // Extends the local index table by one block of zeroed records
    private void growIdxTable() {
        int start=0, oldLen=0;
        byte tmp[] = new byte [RECORDSIZE];
        int i;

        if  ( idxTable != null)
            oldLen = idxTable.length;
        int newLen = oldLen + REC_PER_BLK;

        byte [][]nTable = new byte[newLen][];

        for (i = 0 ; i<oldLen; i++) {
            nTable [ i ] = idxTable [ i ];
        }
        idxTable = nTable;

        // zero out the array
        for (i = start; i< RECORDSIZE; i++)
            tmp[i] = 0;

        for (i = oldLen; i<newLen;i++) {
            idxTable [ i ] = new byte[RECORDSIZE];
            System.arraycopy( tmp, 0, idxTable[ i ],  0 ,RECORDSIZE);
        }
    }
    
    // Which idxRecord does an instance fall into ?
    private int getIdxRec( int instNo ) {
        int i = instNo >> INST_REC_DIV;
        return (i);
    }

    private int getRecInst( int instNo ) {
        // modulo the instance by the INST_PER_REC instances per index record
        instNo &= INST_REC_MOD;
        return (instNo);
    }

    private int getInstOffset( int instNo ) {
        // where does this instance lie, in an index record
        int offset = IDX_START + getRecInst( instNo )*INST_SIZE;

        return (offset);
    }
    
    private int getRecOffset( int instNo ) {
        // which index record does this instance fall into on the index file
        int i = getIdxRec(instNo)  * RECORDSIZE;
        return (i);
    }

    private int getBlkOffset ( int instNo ) {
        // look for the record offset wrt to the block
        int i = (getIdxRec( instNo ) % REC_PER_BLK) * RECORDSIZE;
        return (i);
    }

    void printIndex() {
        int idxRec = 0;
        int start = 0;
        byte []tmp = new byte [IDX_BUFFER_SIZE];
        String x;

        try {
            // Reads block by block until readIdxBlock returns 0 at end of file.
            while ((idxRec = readIdxBlock(start,tmp)) != 0 ) {
                start = idxRec;
                for (int j = 0; j<REC_PER_BLK; j++) {
                    x = idxRecordToString( tmp ,(j*RECORDSIZE));
                    if (x!= null)
                        System.err.println(x);
                }
            }
        }
        catch (Exception e) {
        }
    }

    void dumpIndex() {
        int idxRec = 0;
        int start = 0;
        byte []tmp = new byte [IDX_BUFFER_SIZE];
        String x;

        try {
            while ((idxRec = readIdxBlock(start,tmp)) != 0 ) {
                start = idxRec;
                for (int j = 0; j<REC_PER_BLK; j++) {
                    x = idxRecordToString( tmp ,(j*RECORDSIZE));
                    if (x!= null)
                        CacheInternal.trace(x);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns null for a record whose instance is 0. Otherwise the line is "bucket global||record|
     * slot values".
     */
    private String idxRecordToString(byte [] b, int offset) {
        int x;
        String ret = buckNum + " ";

        x= readInst( b,offset+IDX_REC_TAG);
        if (x == 0)
            return (null);

        x= readInst( b,offset+GIDX_REC_TAG);
        ret += (x + "||");

        x= readInst( b,offset+IDX_REC_TAG);
        ret += (x + "|");

        offset += IDX_START;
        for (int i=0 ;i< INST_PER_REC; i++) {
            x= readInst( b, offset );
            ret += (" " + x);
            offset += INST_SIZE;
        }

        return (ret);
    }
    
}
