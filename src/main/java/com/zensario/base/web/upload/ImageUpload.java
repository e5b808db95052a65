package com.zensario.base.web.upload;

import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

/**
 * 이미지 업로드를 생성합니다.
 */
public final class ImageUpload {

    /**
     * Crop bounds of the last createUpload call; getWidth and getHeight read them afterwards.
     */
    private double minX;
    private double minY;

    private double maxX;
    private double maxY;

    /**
     * 캔버스에서 업로드하는 이미지를 생성합니다.
     *
     * @param uploadType : 업로드 타입
     * @param url        : 이미지 URL
     * @return : 업로드 항목
     */
    public Upload createUpload(UploadType uploadType, String url) {
        // All-zero bounds fail the maxX > 0 test, so the image is stored without cropping.
        return createUpload(uploadType, url, null, 0, 0, 0, 0);
    }

    /**
     * 캔버스에서 업로드하는 이미지를 생성합니다.
     *
     * @param uploadType : 업로드 타입
     * @param json       : JSON 데이터
     * @return : 업로드 항목
     */
    public Upload createUpload(UploadType uploadType, JsonObject json) {
        String data = json.getString("t");
        String visual = json.getString("d");
        double minX = json.getDouble("min_x");
        double minY = json.getDouble("min_y");
        double maxX = json.getDouble("max_x");
        double maxY = json.getDouble("max_y");
        return createUpload(uploadType, data, visual, minX, minY, maxX, maxY);
    }

    /**
     * 캔버스에서 업로드하는 이미지를 생성합니다.
     *
     * @param uploadType : 업로드 타입
     * @param data       : Base64 이미지 데이터
     * @param visual     : 업로드에 지정할 비주얼 값
     * @param minX       : 최소 X 좌표
     * @param minY       : 최소 Y 좌표
     * @param maxX       : 최대 X 좌표
     * @param maxY       : 최대 Y 좌표
     * @return : 업로드 항목
     */
    public Upload createUpload(UploadType uploadType, String data, String visual, double minX, double minY, double maxX, double maxY) {
        // Negative minimums clamp to 0, which is why the crop test below only really depends on
        // the maximums.
        this.minX = Math.max(0, minX);
        this.minY = Math.max(0, minY);
        this.maxX = maxX;
        this.maxY = maxY;
        String id = AppUtils.generateRandomHex();
        try {
            File file = new File(Upload.createDateDirectory(), id);
            // Anything up to the first comma is dropped, so a data URL prefix like
            // "data:image/png;base64," is accepted; with no comma the whole string is decoded.
            byte[] content = Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1));
            FileUtils.writeByteArrayToFile(file, content);
            // 이미지 추출
            if (this.minX >= 0 && this.minY >= 0 && this.maxX > 0 && this.maxY > 0) {
                double x0 = this.minX;
                double y0 = this.minY;
                double x1 = this.maxX;
                double y1 = this.maxY;
                BufferedImage dest = null;
                Graphics graphics = null;
                BufferedImage source = null;
                try {
                    // Fractions are truncated; with minX 10.7 and maxX 110.2 the width is 99.
                    int width = (int) (x1 - x0);
                    int height = (int) (y1 - y0);
                    // Inverted or empty bounds produce a 100x100 gray placeholder with an X instead
                    // of a crop.
                    if (width <= 0 || height <= 0) {
                        dest = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
                        graphics = dest.getGraphics();
                        graphics.setColor(Color.GRAY);
                        graphics.drawLine(0, 0, 99, 99);
                        graphics.drawLine(0, 99, 99, 0);
                        graphics.drawRect(0, 0, 99, 99);
                    } else {
                        dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        graphics = dest.getGraphics();
                        source = ImageIO.read(file);
                        // The source is drawn offset by the negative minimum so the crop origin
                        // lands at 0,0 of the destination.
                        graphics.drawImage(source, (int) -x0, (int) -y0, null);
                    }
                    // The cropped PNG overwrites the decoded file, so the stored upload is always
                    // the cropped result when bounds are given.
                    ImageIO.write(dest, "png", file);
                } finally {
                    if (source != null) {
                        source.flush();
                    }
                    if (dest != null) {
                        dest.flush();
                    }
                    if (graphics != null) {
                        graphics.dispose();
                    }
                }
            }

            Upload upload = new Upload(id, file, true);
            upload.setId(id);
            upload.setSize(file.length());
            // Uncropped uploads are also labelled PNG regardless of the decoded format.
            upload.setContentType("image/png"); // 이미지 기본값
            upload.setType(uploadType);
            upload.setVisual(visual);
            upload.insert();
            return upload;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 너비를 가져옵니다.
     *
     * @return : 너비
     */
    public int getWidth() {
        // Reflects the clamped minimum, so with minX -5 and maxX 50 the width is 50.
        return (int) (maxX - minX);
    }

    /**
     * 높이를 가져옵니다.
     *
     * @return : 높이
     */
    public int getHeight() {
        return (int) (maxY - minY);
    }
}
