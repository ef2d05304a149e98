/*
 * Computes the MD5 values used for fast upload. computeMd5 hashes a byte range of a stream.
 * computeSampleMd5s applies it to two ranges of a file, whose start positions come from a CRC32 of
 * the full-file MD5. Hashing checks the owning helper's abort flag between buffers, so an abort
 * stops it with code 900.
 */
package com.huawei.cloud.file;

import com.huawei.cloud.file.exception.CloudFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * 文件Md5计算器.
 *
 */
class FileHasher {

    private final char[] hexDigits;

    /**
     * AbsUploadHelper抽象类
     */
    final AbsUploadHelper uploadHelper;

    /**
     * 构造函数
     * @param uploadHelper AbsUploadHelper抽象类
     */
    FileHasher(final AbsUploadHelper uploadHelper) {
        this.uploadHelper = uploadHelper;
        // Uppercase digits; computeMd5 lowercases the final string.
        this.hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    }

    /**
     * byte[]转换成hex
     *
     * @param b byte[]
     * @return hex
     */
    private String toHex(final byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte a : b) {
            // Each byte gives two digits, high nibble first. Masking with 0x0F removes the sign
            // extension of negative bytes, so byte -1 gives "FF".
            sb.append(hexDigits[(a >>> 4) & 0x0F]);
            sb.append(hexDigits[a & 0x0F]);
        }
        return sb.toString();
    }
    
    /**
     * 计算流中某一段的md5.
     * 
     * @param is 文件流
     * @param offset 计算md5的开始位置(记从0开始)
     * @param len 从开始位置算起的长度
     * @return 计算得到的md5
     * @throws CloudFileException 异常
     * @throws IOException 异常
     */
    public String computeMd5(final InputStream is, final long offset, final long len) throws CloudFileException,
            IOException {

        InputStream in = null;
        MessageDigest digest = null;
        byte[] buffer = new byte[256];
        long curLen = len;
        String strResult;
        try {
            in = is;
            digest = MessageDigest.getInstance("MD5");
            // 开始计算MD5
            int bytesRead = 0;
            // A single skip must reach offset, otherwise an IOException is thrown; the skip is not
            // retried.
            long skipLen = in.skip(offset);
            if (skipLen != offset) {
                throw new IOException("getFileMd5 skipLen != offset ");
            }
            // Reads 256-byte buffers until len bytes are hashed or the stream ends, and cuts the
            // last buffer to the remaining count. For example, len 300 hashes 256 bytes and then
            // 44. A stream that ends early hashes fewer bytes without an error.
            while (((bytesRead = in.read(buffer)) != -1) && (curLen > 0)) {
                uploadHelper.checkAborted();
                if (bytesRead >= curLen) {
                    digest.update(buffer, 0, (int) curLen);
                    break;
                } else {
                    curLen = curLen - bytesRead;
                    digest.update(buffer, 0, bytesRead);
                }
            }
            strResult = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // can not be thrown
            throw new IllegalStateException(e);
        }
        return strResult.toLowerCase(Locale.US);
    }

    /**
     * 计算多个分片MD5
     *
     * @param fileMd5 整个文件MD5
     * @param file 文件
     * @param fileLen 文件长度
     * @return 分片文件MD5s
     * @throws CloudFileException 异常
     * @throws IOException 异常
     */
    public String[] computeSampleMd5s(final String fileMd5, final File file, final long fileLen)
            throws CloudFileException, IOException {

        CRC32 crc32;
        long firstSamplePos;
        long sampleLen;
        InputStream in = null;
        // For i = 1 and 2, the seed is fileMd5 followed by the digit, and its CRC32 modulo fileLen
        // gives the sample start. The positions are therefore repeatable for the same file.
        // fileLen must be positive, or the modulo throws ArithmeticException.
        String[] md5s = new String[2];
        for (int i = 1; i <= 2; i++) {
            crc32 = new CRC32();
            crc32.update((fileMd5 + i).getBytes("UTF-8"));
            firstSamplePos = crc32.getValue() % fileLen;
            // Each sample runs to the end of the file, up to at most 1048577 bytes; with fileLen
            // 100 and start 40, 60 bytes are hashed.
            sampleLen = (fileLen - firstSamplePos < 1048577L) ? fileLen
                    - firstSamplePos : 1048577L;
            in = new FileInputStream(file);
            try {
                FileHasher fh = new FileHasher(uploadHelper);
                md5s[i - 1] = fh.computeMd5(in, firstSamplePos, sampleLen);
            } finally {
                in.close();
            }
        }
        return md5s;
    }

}
