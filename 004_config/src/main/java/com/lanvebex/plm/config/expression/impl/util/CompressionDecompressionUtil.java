package com.lanvebex.plm.config.expression.impl.util;

import com.lanvebex.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.Arrays;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import matrix.util.MatrixException;

public class CompressionDecompressionUtil {

	/**
	 * Compress a string with the JRE Deflate implementation and encode the result in Base64.
	 * 
	 * @param sString the string to be compressed
	 * @return the compressed string in string format
	 * @throws MatrixException in error cases
	 */
	public static String compressString(String sString) throws MatrixException {	
		// special case
		if (null != sString && sString.isEmpty()) {
			return "";
		}
		
		byte[] compressedData = null;		
		try (ConfigTrace trace = ConfigTrace.getInstance()) {
			trace.trace("compressString...");
			trace.trace("Original string length="+sString.length());
			byte[] originalData = sString.getBytes("UTF-8");
			// A temp buffer is initially allocated with the original stream size,
			// then the data is compressed into it.
			compressedData = new byte[originalData.length];
			Deflater compresser = new Deflater();
			long start = System.currentTimeMillis();
			compresser.setInput(originalData);
			compresser.finish();
			int compressedSize = compresser.deflate(compressedData, 0, originalData.length,
			Deflater.FULL_FLUSH);
			while (!compresser.finished()) {
				compressedData = Arrays.copyOf(compressedData, compressedData.length * 2);
				compressedSize += compresser.deflate(compressedData, compressedSize,
						compressedData.length - compressedSize, Deflater.FULL_FLUSH);
			}
			trace.trace("compressed length="+compressedSize);
			compresser.end();
			
			// Keeps only the bytes deflate actually wrote. For example, 1000 input bytes that
			// deflate to 120 keep 120 bytes, which Base64 then turns into 160 characters.
			compressedData = Arrays.copyOf(compressedData, compressedSize);
			trace.trace("compressed byte[] after adjusted/corrected="+compressedData.length);
			
			//Encode byte array into base64 encoding to be stored in DB
			String ret = Base64.getEncoder().encodeToString(compressedData);
			trace.trace("Encoded compressed length (to save) ="+ret.length());

			trace.trace("Total compressing time="+(System.currentTimeMillis() - start));
			
			return ret;
			
		} catch (Exception e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * Decompress string
	 * Uses internal Java implementation of Deflate
	 * 
	 * @param sBase64Encoded Encoded compressed string
	 * @param lSize Output buffer size in bytes
	 * @return Decompressed string
	 * @throws MatrixException Application exception
	 */

	public static String decompressString(String sBase64Encoded, int lSize) throws MatrixException {
		// special case
		if (null != sBase64Encoded && sBase64Encoded.isEmpty()) {
			return "";
		}
	
		String decompressed = null;
		
		byte[] buf;
		
		long start = java.lang.System.currentTimeMillis();
		try(ConfigTrace trace = ConfigTrace.getInstance()) {
			trace.trace("decompressString...");
			trace.trace("Input encoded and compressed length="+sBase64Encoded.length());
			//Decode byte array into base64 encoding stored in DB
			byte[] decoded = Base64.getDecoder().decode(sBase64Encoded);
			trace.trace("Decoded compressed length="+decoded.length);
						
			// Decompressor code
			Inflater decompresser = new Inflater();
			decompresser.setInput(decoded);
			// Fixed size byte array to hold the decompressed data
			buf = new byte[lSize];
			int uncompressedSize = decompresser.inflate(buf);
			trace.trace("Actual decompressed length="+uncompressedSize);
			decompresser.end();
			
			buf = Arrays.copyOf(buf, uncompressedSize);//if compressed output zero padded; reset actual length
			trace.trace("Final decompressed length="+buf.length);
			
			// and convert it to String
			decompressed = new String(buf, 0, uncompressedSize, "UTF-8");//utf-8 for e.g german characters
			trace.trace("UnCompressedString length="+decompressed.length());
			
			trace.trace("Total Decompressing time="+(System.currentTimeMillis()-start));
			
			return decompressed;
		}
		catch(Exception e) {
			throw new MatrixException(e);
		}

	}
	
}
