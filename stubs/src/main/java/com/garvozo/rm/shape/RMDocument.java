// Stand-in for the rm report engine's document: text pages filled from data, and its exports.
package com.garvozo.rm.shape;

import com.garvozo.ignition.common.Dataset;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RMDocument {
    private static final int LINES_PER_PAGE = 40;

    private List<RMPage> pages = new ArrayList<>();

    public List<RMPage> getPages() {
        return pages;
    }

    public void setPages(List<RMPage> pages) {
        this.pages = pages;
    }

    public RMPage getPage(int index) {
        return pages.get(index);
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Fills this template with the data: "@key@" becomes the value's text, and a line that is only "@key@" of a
     * dataset becomes a header line and a line a row, cells tab-separated. Each template page's lines are cut into
     * pages of 40 lines.
     */
    public RMDocument generateReport(Map<String, Object> data) {
        RMDocument report = new RMDocument();
        for (RMPage template : pages) {
            List<String> lines = new ArrayList<>();
            for (String line : template.getText().split("\n")) {
                String key = StringUtils.strip(line, "@");
                if (line.equals("@" + key + "@") && data.get(key) instanceof Dataset dataset) {
                    lines.add(String.join("\t", dataset.getColumnNames()));
                    for (int row = 0; row < dataset.getRowCount(); row++) {
                        List<String> cells = new ArrayList<>();
                        for (int column = 0; column < dataset.getColumnCount(); column++) {
                            cells.add(String.valueOf(dataset.getValueAt(row, column)));
                        }
                        lines.add(String.join("\t", cells));
                    }
                } else {
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        line = line.replace("@" + entry.getKey() + "@", String.valueOf(entry.getValue()));
                    }
                    lines.add(line);
                }
            }
            for (int start = 0; start < lines.size(); start += LINES_PER_PAGE) {
                RMPage page = new RMPage();
                page.setText(String.join("\n", lines.subList(start, Math.min(start + LINES_PER_PAGE, lines.size()))));
                report.pages.add(page);
            }
        }
        return report;
    }

    public byte[] getBytesPDF() {
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.COURIER);
            for (RMPage page : pages) {
                PDPage pdfPage = new PDPage(PDRectangle.LETTER);
                pdf.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    content.beginText();
                    content.setFont(font, 10);
                    content.setLeading(16);
                    content.newLineAtOffset(36, RMPage.HEIGHT - 48);
                    for (String line : page.getText().split("\n")) {
                        content.showText(line.replace("\t", "    "));
                        content.newLine();
                    }
                    content.endText();
                }
            }
            pdf.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the first page as a PNG image
     */
    public byte[] getBytesPNG() {
        return png(pages.subList(0, Math.min(1, pages.size())));
    }

    /**
     * @return all pages, one below the other, in one PNG image
     */
    public byte[] getAllPagesBytesPNG() {
        return png(pages);
    }

    private static byte[] png(List<RMPage> pages) {
        BufferedImage image = new BufferedImage(RMPage.WIDTH, RMPage.HEIGHT * Math.max(1, pages.size()), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (RMPage page : pages) {
            page.draw(g);
            g.translate(0, RMPage.HEIGHT);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public byte[] getBytesHTML() {
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (RMPage page : pages) {
            html.append("<pre>").append(page.getText().replace("&", "&amp;").replace("<", "&lt;")).append("</pre>\n");
        }
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getBytesExcel() {
        return workbook(new HSSFWorkbook());
    }

    public byte[] getBytesXlsx() {
        return workbook(new XSSFWorkbook());
    }

    /**
     * Writes the pages into one sheet: a row a line, a cell a tab-separated part.
     */
    private byte[] workbook(Workbook workbook) {
        try (workbook; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Report");
            int rowIndex = 0;
            for (RMPage page : pages) {
                for (String line : page.getText().split("\n")) {
                    Row row = sheet.createRow(rowIndex++);
                    String[] cells = line.split("\t");
                    for (int cell = 0; cell < cells.length; cell++) {
                        row.createCell(cell).setCellValue(cells[cell]);
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
