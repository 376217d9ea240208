/*
 * Expands 8-bit companded audio from a wrapped stream into 16-bit samples, two output bytes per
 * input code. The constructor picks one of two static lookup tables once. The array read then
 * fills a half-size temporary buffer from the wrapped stream, maps each code through that table
 * and writes the high then low byte of each entry. Byte counts from read and available are doubled
 * to match the expanded output, and single-byte reads are rejected, so callers must use the array
 * form.
 */
package quarivia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CompandingInputStream extends FilterInputStream {
    // Decode tables for u-Law and a-Law
    private static int[] MU_LAW_TABLE = new int[] { 33922, 31869, 42232, 23559, 1249, 64542, 36094, 29697, 33985, 31806, 38140, 27651,
            50416, 15375, 35071, 30720, 33954, 31837, 42234, 23557, 1257, 64534, 3327, 62464, 34001, 31790, 38141,
            27650, 50420, 15371, 51455, 14336, 33938, 31853, 42233, 23558, 1253, 64538, 52478, 13313, 33993, 31798,
            5373, 60418, 50418, 15373, 43263, 22528, 33970, 31821, 42235, 23556, 1261, 64530, 19711, 46080, 34009,
            31782, 5374, 60417, 50422, 15369, 59647, 6144, 33930, 31861, 9465, 56326, 1251, 64540, 44286, 21505, 33989,
            31802, 54524, 11267, 50417, 15374, 39167, 26624, 33962, 31829, 9467, 56324, 1259, 64532, 11519, 54272,
            34005, 31786, 54525, 11266, 50421, 15370, 55551, 10240, 33946, 31845, 9466, 56325, 1255, 64536, 60670, 5121,
            33997, 31794, 21757, 44034, 50419, 15372, 47359, 18432, 33978, 31813, 9468, 56323, 1263, 64528, 27903,
            37888, 34013, 31778, 21758, 44033, 50423, 15368, 63743, 2048, 33926, 31865, 58616, 7175, 1250, 64541, 40190,
            25601, 33987, 31804, 46332, 19459, 17649, 48142, 37119, 28672, 33958, 31833, 58618, 7173, 1258, 64533, 7423,
            58368, 34003, 31788, 46333, 19458, 17653, 48138, 53503, 12288, 33942, 31849, 58617, 7174, 1254, 64537,
            56574, 9217, 33995, 31796, 13565, 52226, 17651, 48140, 45311, 20480, 33974, 31817, 58619, 7172, 1262, 64529,
            23807, 41984, 34011, 31780, 13566, 52225, 17655, 48136, 61695, 4096, 33934, 31857, 25849, 39942, 1252,
            64539, 48382, 17409, 33991, 31800, 62716, 3075, 17650, 48141, 41215, 24576, 33966, 31825, 25851, 39940,
            1260, 64531, 15615, 50176, 34007, 31784, 62717, 3074, 17654, 48137, 57599, 8192, 33950, 31841, 25850, 39941,
            1256, 64535, 64766, 1025, 33999, 31792, 29949, 35842, 17652, 48139, 49407, 16384, 33982, 31809, 25852,
            39939, 1264, 64527, 31999, 33792, 34015, 31776, 29950, 35841, 17656, 48135, 0, 0 };
    /**
     * Indexed the same way as the table above; the constructor chooses between the two tables.
     */
    private static int[] A_LAW_TABLE = new int[] { 33002, 32789, 43262, 22529, 170, 86, 41210, 24581, 16629, 49162, 43263, 22528, 213, 43,
            20733, 45058, 32994, 32797, 10494, 55297, 138, 118, 41208, 24583, 16625, 49166, 10495, 55296, 197, 59,
            20732, 45059, 33006, 32785, 59646, 6145, 186, 70, 41211, 24580, 16631, 49160, 59647, 6144, 221, 35, 53501,
            12290, 32998, 32793, 26878, 38913, 154, 102, 41209, 24582, 16627, 49164, 26879, 38912, 205, 51, 53500,
            12291, 33000, 32791, 35070, 30721, 162, 94, 8442, 57349, 16628, 49163, 35071, 30720, 209, 47, 4349, 61442,
            32992, 32799, 2302, 63489, 130, 126, 8440, 57351, 16624, 49167, 2303, 63488, 193, 63, 4348, 61443, 33004,
            32787, 51454, 14337, 178, 78, 8443, 57348, 16630, 49161, 51455, 14336, 217, 39, 37117, 28674, 32996, 32795,
            18686, 47105, 146, 110, 8441, 57350, 16626, 49165, 18687, 47104, 201, 55, 37116, 28675, 33003, 32788, 47358,
            18433, 174, 82, 57594, 8197, 49397, 16394, 47359, 18432, 215, 41, 28925, 36866, 32995, 32796, 14590, 51201,
            142, 114, 57592, 8199, 49393, 16398, 14591, 51200, 199, 57, 28924, 36867, 33007, 32784, 63742, 2049, 190,
            66, 57595, 8196, 49399, 16392, 63743, 2048, 223, 33, 61693, 4098, 32999, 32792, 30974, 34817, 158, 98,
            57593, 8198, 49395, 16396, 30975, 34816, 207, 49, 61692, 4099, 33001, 32790, 39166, 26625, 166, 90, 24826,
            40965, 49396, 16395, 39167, 26624, 211, 45, 12541, 53250, 32993, 32798, 6398, 59393, 134, 122, 24824, 40967,
            49392, 16399, 6399, 59392, 195, 61, 12540, 53251, 33005, 32786, 55550, 10241, 182, 74, 24827, 40964, 49398,
            16393, 55551, 10240, 219, 37, 45309, 20482, 32997, 32794, 22782, 43009, 150, 106, 24825, 40966, 49394,
            16397, 22783, 43008, 203, 53, 45308, 20483 };

	/**
	 * Set once in the constructor and only read afterwards; it refers to one of the shared static
	 * tables, so every stream of the same kind decodes identically.
	 */
	private int[] decodeTable = null;

	public CompandingInputStream(InputStream is, boolean bIsAlaw) throws IOException {
		super(is);

		// A true flag selects the A-law table; false selects the u-law table.
		decodeTable = bIsAlaw ? A_LAW_TABLE : MU_LAW_TABLE;
	}

	/**
	 * A single code expands to two bytes, so one byte cannot be returned without splitting a
	 * sample; any caller of this form fails immediately.
	 */
	public int read() throws java.io.IOException{
		throw new IOException(this.getClass().getName() + ".read() :\n\tDo not support simple read().");
	}

        /**
         * Half of nLength is requested from the wrapped stream and each code fills two slots of
         * abData starting at nOffset. For example, nLength 320 reads up to 160 codes and writes up
         * to 320 bytes. An odd nLength such as 321 still reads at most 160 codes, so the last
         * requested slot stays untouched. The temporary read always starts at index 0 of its own
         * buffer.
         */
        public int read(byte[] abData, int nOffset, int nLength) throws java.io.IOException {
                // Allocate temp buffer for reading 8-bit bytes
                byte abTmp[] = new byte[nLength >> 1];

                // Fill it
                int nRead = in.read(abTmp);

                // End of stream is passed through unchanged. Otherwise nRead may be fewer codes
                // than were requested, and only those are converted.
                if (nRead == -1) return -1;

                // Now convert them
                for (int i = 0; i < nRead; i++) {
                        // The tables are ordered by the bit-reversed code, so the code is reversed
                        // to get the table index
                        int sample = decodeTable[Integer.reverse(abTmp[i]) >>> 24];

                        // The tables hold each sample byte-swapped, so the output is little-endian.
                        abData[nOffset++] = (byte)((sample>>8) & 0xFF); // MSB then
                        abData[nOffset++] = (byte)(sample & 0xFF); // LSB
                }

                // Reports output bytes, not input codes. For example, 100 codes read gives 200.
                return nRead << 1;
        }

        public synchronized int available() throws IOException
        {
                // Each code still waiting in the wrapped stream becomes two output bytes, so a
                // reported 50 becomes 100.
                return super.available() << 1;
        }

}
