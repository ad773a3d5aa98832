package oracle.ias.cache;

/**
 * This class combines a long array with a set of bit operations needed for
 * work with OCS4j.
 */
public class BitMap 
{
    static final int BITSPU = 64;
    static final int USHIFT = 6;
    static final int UMASK = 63;
    static final long UNITON = 0xFFFFFFFFFFFFFFFFL;
    static final int BYTESIZE = 8;
    static final int BYTECNT = 8;

    // Masks for quick bit search
    static final long[] bmapmask = 
    { 
    0x8000000000000000L, 0x4000000000000000L, 0x2000000000000000L, 0x1000000000000000L,
    0x0800000000000000L, 0x0400000000000000L, 0x0200000000000000L, 0x0100000000000000L,
    0x0080000000000000L, 0x0040000000000000L, 0x0020000000000000L, 0x0010000000000000L,
    0x0008000000000000L, 0x0004000000000000L, 0x0002000000000000L, 0x0001000000000000L,
    0x0000800000000000L, 0x0000400000000000L, 0x0000200000000000L, 0x0000100000000000L,
    0x0000080000000000L, 0x0000040000000000L, 0x0000020000000000L, 0x0000010000000000L,
    0x0000008000000000L, 0x0000004000000000L, 0x0000002000000000L, 0x0000001000000000L,
    0x0000000800000000L, 0x0000000400000000L, 0x0000000200000000L, 0x0000000100000000L,
    0x0000000080000000L, 0x0000000040000000L, 0x0000000020000000L, 0x0000000010000000L,
    0x0000000008000000L, 0x0000000004000000L, 0x0000000002000000L, 0x0000000001000000L,
    0x0000000000800000L, 0x0000000000400000L, 0x0000000000200000L, 0x0000000000100000L,
    0x0000000000080000L, 0x0000000000040000L, 0x0000000000020000L, 0x0000000000010000L,
    0x0000000000008000L, 0x0000000000004000L, 0x0000000000002000L, 0x0000000000001000L,
    0x0000000000000800L, 0x0000000000000400L, 0x0000000000000200L, 0x0000000000000100L,
    0x0000000000000080L, 0x0000000000000040L, 0x0000000000000020L, 0x0000000000000010L,
    0x0000000000000008L, 0x0000000000000004L, 0x0000000000000002L, 0x0000000000000001L 
    };
    // This long array contains BITSPU*len bits
    long map[];

    private int len;
    private int capacity;
    private static final int MSHIFT = 3;

    /**
     * Creates a map of a single unit
     */
    public BitMap()
    {
        map = new long[1];
        initMap(0);
        len = 1;
        capacity = BITSPU;
    }

    /**
     * Constructor
     *
     * @param capacity of the bit map
     */
    public BitMap(int capacity)
    {
        // Rounds up to whole 64-bit units. BitMap(100) holds 2 units and reports capacity 128,
        // while BitMap(0) gets no units.
        len = ((capacity - 1) >> USHIFT) + 1;
        map = new long[len];
        initMap(0);
        this.capacity = len * BITSPU;
    }

    public BitMap(int[] eint)
    {
        long eiv;
        int index = 0;
        int k;

        // Two ints go into each unit, with the first int in the high half, so 3 ints give 2 units.
        len = (eint.length + 1) >> 1;
        map = new long[len];

        for (int i = 0; i < len; i++)
        {
            eiv = 0;
            for (k = 0; (k < 2) && (index < eint.length); k++)
                eiv = (eiv << 32) | ((long) eint[index++] & 0xFFFFFFFFL);
            // With an odd count the last int still lands in the high half and the low half stays
            // zero.
            if (k == 1)
                eiv = eiv << 32;
            map[i] = eiv;
        }
        capacity = len * BITSPU;
    }

    public BitMap(byte[] eby)
    {
        int index = 0;

        // Only whole groups of 8 bytes are used and any trailing bytes are dropped, so 12 bytes
        // give one unit.
        len = eby.length >> 3;
        map = new long[len];
        for (int i = 0; i < len; i++)
        {
            map[i] = 0L;
            for (int k = 0; k < BYTECNT; k++)
            {
                map[i] <<= 8;
                // The first byte ends up in the top 8 bits, matching toBytes. The 0xFF mask keeps
                // a negative byte from filling the upper bits with ones.
                map[i] |= ((long) eby[index++]) & 0xFF;
            }
        }
        capacity = len * BITSPU;
    }

    public byte[] toBytes()
    {
        int index = 0;
        long eiv;
        byte ba[] = new byte[len * BYTESIZE];

        for (int i = 0; i < len; i++)
        {
            eiv = map[i];
            for (int k = 0; k < BYTECNT; k++)
            {
                // Emits the top byte first, so BitMap(toBytes()) rebuilds the same map.
                ba[index++] = (byte) (eiv >> ((BITSPU) - BYTESIZE));
                eiv <<= BYTESIZE;
            }
        }
        return ba;
    }

    public void setBit(int pos)
    {
        // Unit number
        int unum = pos >> USHIFT;
        // Bit index within the unit
        int km = pos & UMASK;

        // Bits are numbered from the most significant end. Pos 0 is the top bit of map[0], and pos
        // 70 uses mask index 6 in map[1]. A pos outside 0..len*64-1 throws
        // ArrayIndexOutOfBoundsException.
        map[unum] |= bmapmask[km];
    }

    public void clearBit(int pos)
    {
        int unum = pos >> USHIFT;
        int km = pos & UMASK;

        map[unum] &= ~bmapmask[km];
    }

    public boolean testBit(int pos)
    {
        int unum = pos >> USHIFT;
        int km = pos & UMASK;
        boolean retval = false;

        if ((map[unum] & bmapmask[km]) != 0)
            retval = true;
        return retval;
    }

    public void initMap(int value)
    {
        if (value == 0)
        {
            for (int i = 0; i < len; i++)
            {
                map[i] = 0L;
            }
        }
        else
        {
            for (int i = 0; i < len; i++)
            {
                map[i] = UNITON;
            }
        }
    }

    /**
     * Returns the number of bits in the map
     *
     * @return number of bits being supported
     */
    public int getCapacity()
    {
        return this.capacity;
    }

    /**
     * Returns string representation of bit map
     */
    public String toString()
    {
        int size = len * BITSPU;
        char CBMap[] = new char[size];

        for (int i = 0; i < size; i++)
        {
            if (testBit(i))
                CBMap[i] = '1';
            else
                CBMap[i] = '0';
        }
        return new String(CBMap);
    }

    /**
     * Merges two maps by logical AND operation
     *
     * @param other second operand for the AND operation
     */
    public void andMap(BitMap other)
    {
        int size;
        // Only the units both maps share are combined; any extra units of this map are left as
        // they are.
        if (len <= other.len)
            size = len;
        else
            size = other.len;

        for (int i = 0; i < size; i++)
            map[i] &= other.map[i];
    }

    /**
     * Merges two maps by logical OR operation
     *
     * @param other second operand for the OR operation
     */
    public void orMap(BitMap other)
    {
        int size;
        if (len <= other.len)
            size = len;
        else
            size = other.len;

        for (int i = 0; i < size; i++)
            map[i] |= other.map[i];
    }

    private static final long[] MASK = 
    { 
    0xFF00000000000000L, 0x00FF000000000000L, 0x0000FF0000000000L, 0x000000FF00000000L,
    0x00000000FF000000L, 0x0000000000FF0000L, 0x000000000000FF00L, 0x00000000000000FFL
    };

    /**
     * Returns the position of the next 'true' bit in the map, starting from a
     * position from
     *
     * @param from is the starting position for the search
     *
     * @return the position of 'true' bit in the map, or -1 if there is none
     */
    public int nextBit(int from)
    {
        // Unit number
        int unum = from >> USHIFT;
        // Unit byte number
        int bnum = (from - (unum * BITSPU)) >> MSHIFT;
        int hiter;
        int loiter;

        // Zero units and zero bytes are skipped before single bits are tested. In the first unit
        // the search starts at the byte holding from, and within that byte at from itself; later
        // units start at byte 0. For from = 77 the search begins in unit 1, byte 1, at bit 77.
        for (int i = unum; i < len; i++)
        {
            if (map[i] != 0L)
            {
                for (int k = bnum; k < BYTECNT; k++)
                {
                    if ((map[i] & MASK[k]) != 0L)
                    {
                        hiter = i * BITSPU;
                        hiter += k * BYTESIZE;
                        loiter = hiter + BYTESIZE;
                        if (hiter < from)
                            hiter = from;
                        for (int m = hiter; m < loiter; m++)
                        {
                            if (testBit(m))
                                return m;
                        }
                    }
                }
            }
            bnum = 0;
        }

        return -1;
    }

    /**
     * Sets 'count' first bits of a map to 'on'
     *
     * @param count number of bits to set on
     */
    public void setBitsOn(int count)
    {
        long mask1;
        long mask2;
        int offset = 0;
        int k = 0;
        int size = BITSPU;

        mask1 = UNITON;
        int cnt = count;

        // initialize whole units first
        while (cnt >= size)
        {
            map[k++] = mask1;
            cnt -= size;
        }

        for (int i = 0; i < USHIFT; i++)
        {
            if (cnt == 0)
                return;
            size >>= 1;
            // mask1 keeps only its top size bits on. The signed >> then fills from the top, so
            // mask2 covers the first offset + size bits and sets again the ones already on. For
            // count 70, one full unit is set first, then the 4-bit and 2-bit steps cover bits
            // 64..69.
            mask1 <<= size;
            mask2 = mask1 >> offset;
            if (cnt >= size)
            {
                map[k] |= mask2;
                cnt -= size;
                offset += size;
            }
        }
    }

    /**
     * Grows map to a new capacity, set new bits to 'on' or 'off'
     *
     * @param ncap new capacity
     */
    public void growMap(int ncap, int onoff)
    {

        // A smaller capacity is ignored and existing bits are kept. New units are all zero when
        // onoff is 0 and all ones otherwise.
        if (ncap < this.capacity)
            return;

        int nsize = ((ncap - 1) >> USHIFT) + 1;
        long mapaux[] = new long[nsize];

        for (int i = 0; i < this.len; i++)
            mapaux[i] = map[i];

        if (onoff == 0)
        {
            for (int i = len; i < nsize; i++)
                mapaux[i] = 0L;
        }
        else
        {
            for (int i = len; i < nsize; i++)
                mapaux[i] = UNITON;
        }
        len = nsize;
        map = mapaux;
        this.capacity = len * BITSPU;
    }

    // Clone - make an exact system copy of this object
    public Object clone()
    {
        // capacity is always len * 64, so the copy gets the same number of units.
        BitMap copy = new BitMap(capacity);

        for (int i = 0; i < len; i++)
            copy.map[i] = this.map[i];
        return copy;
    }

    public void reverse()
    {
        for (int i = 0; i < len; i++)
            map[i] = ~map[i];
    }

    /**
     * Tests if all elements in the map are zero
     */
    public boolean isZero()
    {
        for (int i = 0; i < len; i++)
            if (map[i] != 0)
                return false;
        return true;
    }
}
