/*
 * Splits a firmware image, given as hex text, into address-tagged blocks and tracks how far
 * sending has got. It also turns hex frames into byte arrays with a prefix and a checksum. Callers
 * use startFlash, then getNewBlock while isFlashProceed is true, and repeatLastBlock to send a
 * block again. A block is 52 hex characters, or 54 under ProtocolTK2.
 */
package com.sydaro.tktpms;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;

public class Flasher {
	String mFlash = "";
	int flashCountBytes = 0;
	int flashCountChars = 0;
	static int flashBeginAddress = 0xA000;
	static int headerLength = 6;
	int bodyLength = 52;
	int counter = 0;
	boolean flashing = false;

	public Flasher(Context context, String flash) {
		mFlash = flash;
		flashCountChars = mFlash.length();
		// Two hex characters make one byte.
		flashCountBytes = flashCountChars / 2;
		if (CommandManager.get(context).protocol.getClass() == ProtocolTK2.class) {
			bodyLength += 2;
		}
	}

	public void startFlash() {
		counter = 0;
		flashing = true;
	}

	public int getProcessStatus() {
		// Progress is the percentage of hex characters sent; for example counter 5 with
		// 52-character blocks over 1040 characters gives 25.
		double sent = counter * bodyLength;
		double progress = sent / flashCountChars ;
		return (int) (progress * 100);
		
	}

	private void setEndFlash() {
		flashing = false;
	}
	
	public boolean isFlashProceed(){
		return flashing;
	}

	/**
	 * Mid-image, getNewBlock has already advanced counter, so stepping it back makes the next call
	 * send the same block again.
	 */
	public void repeatLastBlock() {
		// The final block left counter on itself and ended flashing, so it is sent again as it is.
		if (flashing) {
			counter--;
		} else {
			flashing = true;
		}
	}
	public String getNewBlock(Context c) {

		int start = counter * bodyLength;
		// The start address is flashBeginAddress plus the byte offset; counter 2 with 52-character
		// blocks gives 0xA000 + 52 = 0xA034.
		int address = flashBeginAddress + (counter * bodyLength) / 2;
		
		String strAddr;
		if (CommandManager.get(c).protocol.getClass() == ProtocolTK.class) {
			// ProtocolTK uses lowercase hex padded to at least two digits. Other protocols use six
			// uppercase digits, such as "00A034".
			strAddr = toString(address);
		} else {
			strAddr = String.format("%06X", address);
		}

		int end;

		// When the next block would reach or pass the end of the image, this is the last block:
		// counter stays put and flashing ends.
		if ((counter + 1) * bodyLength < flashCountChars) {
			end = (counter + 1) * bodyLength;
			counter++;
		} else {
			end = flashCountChars;
			setEndFlash();
		}
		String size;

		if (CommandManager.get(c).protocol.getClass() == ProtocolTK.class) {
			// ProtocolTK sends the size in hex characters, and others in bytes; a full
			// 52-character block gives "34" or "1a".
			size = toString(end - start);
			strAddr += size;
		} else {
			size = toString((end - start)/2);
			strAddr += size;
		}
		
		String data = mFlash.substring(start, end);
		Log.d("Flasher", strAddr);
		Log.i("Flasher", data);

		String t = strAddr;
		t += data;
		String checkSum = PrefStatic.makeCheckSum(strAddr + data);
		t += checkSum;
		// The returned frame is the address, then the size, then the data hex.
		return strAddr + data;
	}

	/**
	 * Pads to at least two lowercase hex digits without cutting longer values; 0xA034 gives
	 * "a034".
	 */
	private static String toString(int val) {
		String a = Integer.toHexString(val);
		while (a.length() < 2)
			a = "0" + a;
		return a;
	}

	/** Convert a sequence of hex digits into a byte array. */
	public byte[] hexStringToByteArray55AA(Context c, String hex) {
		Log.d("Flasher", hex);
		int l = hex.length();
		byte[] data = new byte[l / 2];
		byte[] pref;
		// ProtocolTK prefixes the ASCII bytes of the text "55AB"; other protocols use the two raw
		// bytes 0x55 and 0xAB.
		if (CommandManager.get(c).protocol.getClass() == ProtocolTK.class) {
			pref = "55AB".getBytes();
		} else {
			pref = new byte[2];
			pref[0] = 0x55;
			pref[1] = (byte) 0xAB;

		}
		// The buffer holds the prefix, the data bytes and one checksum byte.
		ByteBuffer buffer = ByteBuffer.allocate(pref.length + data.length + 1);

		for (int i = 0; i < l; i += 2) {
			data[i / 2] = getDigit(hex.charAt(i), hex.charAt(i + 1));
		}

		// The checksum is taken over the lowercase hex text rebuilt from the bytes, and only its
		// first two characters are turned into the byte.
		String checkSum = PrefStatic.makeCheckSum(getStringFromByte(data));
		byte[] checkSumBytes = new byte[1];

		checkSumBytes[0] = getDigit(checkSum.charAt(0), checkSum.charAt(1));
		

		buffer.put(pref);
		buffer.put(data);
		buffer.put(checkSumBytes);

		Log.d("CheckFlash", "orig " + hex);
		Log.d("CheckFlash", "code " + getStringFromByte(data));

		getStringFromByte(buffer.array());

		return buffer.array();

	}
	
	
	/**
	 * Combines two hex digits into one byte; 'a' and '3' give 0xA3.
	 */
	private byte getDigit(char high, char low) {
		return (byte) ((Character.digit(high, 16) << 4) + Character.digit(
				low, 16));
	}

	private byte getDigitCode(char high, char low, int key) {
		return (byte) ((Character.digit(high, 16) << 4) + Character.digit(
				low, 16) ^ key);
	}
	/**
	 * Always uses the text prefix, computes the checksum over the input hex, and appends that
	 * checksum as text bytes rather than a single byte.
	 */
	public static byte[] hexStringToByteArray55AAStatic(String hex) {
		Log.d("Flasher", hex);
		int l = hex.length();
		byte[] data = new byte[l / 2];
		byte[] pref = "55AB".getBytes();

		for (int i = 0; i < l; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
					.digit(hex.charAt(i + 1), 16));
		}

		byte[] checkSum = PrefStatic.makeCheckSum(hex).getBytes();

		ByteBuffer buffer = ByteBuffer.allocate(pref.length + data.length
				+ checkSum.length);

		data.toString();

		buffer.put(pref);
		
		buffer.put(data);
		buffer.put(checkSum);

		return buffer.array();

	}

	/**
	 * Writes two lowercase hex digits per byte; masking with 0x0F stops sign extension, so (byte)
	 * 0xAB gives "ab".
	 */
	private String getStringFromByte(byte[] ba) {
		String bi = "";
		for (int i = 0; i < ba.length; i += 1) {
			bi += Integer.toHexString((ba[i] >> 4) & 0x0F);
			bi += Integer.toHexString(ba[i] & 0x0F);
		}
		return bi;
	}

}
