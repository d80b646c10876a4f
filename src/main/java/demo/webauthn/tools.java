/*
 * Static helpers for the program: conversion between Base64 and unpadded Base64url, zero-padded
 * number formatting, a one-page landscape PDF report built from a JSON array, and AES-CBC
 * decryption of a Base64 payload whose first 16 bytes are the IV. The class holds no state. The
 * two report arrays are read in parallel, so a heading and the entry key at the same index belong
 * together.
 */
package demo.webauthn;

import demo.webauthn.data.validator.Base64UrlValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

public final class tools {

    private tools() {
    }

    /**
     * Parallel to REPORT_KEYS: column i shows the value of entry key i, so both arrays must keep
     * the same length and order.
     */
    private static final String[] REPORT_COLUMNS = {"Company", "RP", "Period", "Monthly fee", "Currency", "Users", "Amount"};
    private static final String[] REPORT_KEYS = {"companyName", "rpName", "subscriptionPeriod", "monthlyFee", "monthlyCurrency", "totalUsers", "amount"};

    /** Base64 to unpadded Base64url. */
    public static String escape(String base64) {
        // Example: "ab+/Pw==" becomes "ab-_Pw". Every '=' is dropped, so padding has to be
        // restored before standard decoding.
        return base64.replace('+', '-').replace('/', '_').replace("=", "");
    }

    /** Base64url to padded Base64. */
    public static String unescape(String base64Url) {
        return Base64UrlValidator.unescape(base64Url);
    }

    /** value in decimal, left-padded with zeros to width digits. */
    public static String paddingNumber(int value, int width) {
        // The width is built into the format string: value 7 with width 3 gives "%03d" and "007",
        // and -42 with width 5 gives "-0042". A value with more digits than width is printed in
        // full.
        return String.format("%0" + width + "d", value);
    }

    /** Writes the subscription report PDF: a header row, then one row per entry. */
    public static void getSubscriptionReport(JSONArray entries, String filePath) throws IOException {
        try (PDDocument document = new PDDocument()) {
            // A4's height and width are swapped to make a landscape page. Every row is drawn on
            // this one page.
            PDPage page = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // y starts 50 points below the top edge and drops 30 for the column headings and
                // 20 per entry. The landscape height is about 595, so the title sits near 545, the
                // headings near 515 and the first entry near 495.
                float y = page.getMediaBox().getHeight() - 50;
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 16);
                content.newLineAtOffset(40, y);
                content.showText("Subscription Report");
                content.endText();
                y -= 30;
                writeRow(content, new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), y, REPORT_COLUMNS);
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    y -= 20;
                    // A key missing from an entry gives null from opt, which String.valueOf prints
                    // as "null".
                    writeRow(content, new PDType1Font(Standard14Fonts.FontName.HELVETICA), y,
                            Arrays.stream(REPORT_KEYS).map(key -> String.valueOf(entry.opt(key))).toArray(String[]::new));
                }
            }
            // The page's content stream is closed by its try block before this save, so the
            // drawing is flushed before the file is written.
            document.save(filePath);
        }
    }

    private static void writeRow(PDPageContentStream content, PDType1Font font, float y, String[] cells) throws IOException {
        // Cells step 110 points right from x=40, so the seventh column starts at 700, inside the
        // landscape width of about 842.
        float x = 40;
        for (String cell : cells) {
            // Each cell is its own text object, so newLineAtOffset places it at the absolute (x,
            // y) and not relative to the previous cell.
            content.beginText();
            content.setFont(font, 10);
            content.newLineAtOffset(x, y);
            content.showText(cell);
            content.endText();
            x += 110;
        }
    }

    /**
     * AES-256-CBC decryption of a licence: data is Base64 of a 16-byte IV followed by the cipher
     * text, and the key is the SHA-256 of key.
     */
    public static String decrypt(String data, String key) throws GeneralSecurityException {
        // The standard-alphabet decoder is used, so Base64url data has to be converted with
        // unescape first.
        byte[] raw = Base64.getDecoder().decode(data);
        // Hashing the key string always yields 32 bytes, which selects AES-256 whatever the
        // string's length.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOfRange(raw, 0, 16)));
        // Bytes from index 16 onward are the cipher text. doFinal removes the PKCS5 padding and
        // may throw a GeneralSecurityException subtype when the key or the data do not match.
        return new String(cipher.doFinal(Arrays.copyOfRange(raw, 16, raw.length)), StandardCharsets.UTF_8);
    }
}
