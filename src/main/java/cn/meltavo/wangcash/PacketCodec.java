/*
 * Frames payloads for the terminal link and extracts them again. A frame is FF FF, one type byte,
 * a two-byte little-endian length, the data, then FE FE. For example, type 5 with data {0A,0B,0C}
 * gives FF FF 05 03 00 0A 0B 0C FE FE.
 */
package cn.meltavo.wangcash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class PacketCodec {

	private static final byte[] HEAD_MARK = {(byte)0xFF, (byte)0xFF};
	private static final byte[] TAIL_MARK = {(byte)0xFE, (byte)0xFE};
	
	/**
	 * 组包：头标记、类型、两字节长度（低位在前）、数据、尾标记。
	 * @param type 包类型，例如 5: authResultPacket
	 * @param data 真实数据，可为null。
	 * @return 组好的包，出错时为null。
	 */
	static final byte[] pack(final byte type, final byte[] data){
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] payload = null;
		try
		{
			baos.write(HEAD_MARK);
			baos.write(type);
			
			if(null != data){
				// Only the low 16 bits of the length are kept, so the field holds data.length mod
				// 65536 while all of the data is still written.
				final byte[] len = shortToBytes((short)data.length);
				baos.write(len);
				baos.write(data);
			}else{
				baos.write(shortToBytes((short)0));
			}
			
			baos.write(TAIL_MARK);
			payload = baos.toByteArray();
			
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return payload;
	}
	
	private static byte[] shortToBytes(final short value){
        final byte[] b = new byte[2];
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) ((value >> 8) & 0xFF);
        return b;
    }
	
	/**
	 * 提取数据段。
	 */
	static byte[] unpack(final byte[] packet){
		
		byte[] realData = null;
		
		if(null != packet && packet.length >= 5){
			// 长度字段位于第3、4字节，低位在前
			final byte[] lenBytes = new byte[]{packet[4], packet[3]};
			short data_len = (short) ((lenBytes[1] & 0xFF) | (lenBytes[0] << 8));
			// A zero length, a negative length (high byte 0x80 or above) or a length that overruns
			// the packet yields null, and the tail mark is not checked. In the example frame, 03
			// 00 gives 3, and 3 <= 10 - 5, so 0A 0B 0C is copied.
			if(data_len > 0 && data_len <= packet.length - 5){
				realData = new byte[data_len];
				System.arraycopy(packet, 5, realData, 0, data_len);
			}
		}
		
		return realData;
	}
}
