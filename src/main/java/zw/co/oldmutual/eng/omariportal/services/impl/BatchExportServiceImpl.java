/*
 * Builds an Excel download of one batch's match results, one row per MatchResult, placing each
 * stored "actual" value beside the submitted PersonalDetail value and its per-field match figure,
 * followed by an averaged score. The query runs when exportToExcel is called. The workbook itself
 * is built inside the returned StreamingResponseBody, which Spring MVC runs later when it writes
 * the response. That body renders the workbook into an in-memory buffer, sets the download and
 * no-cache headers on the servlet response using the buffer's size, and then copies the buffer to
 * the response stream in 1 KB chunks.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.tomcat.util.http.fileupload.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import zw.co.oldmutual.eng.omariportal.models.MatchResult;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.MatchResultRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IBatchExportService;

@Service
public class BatchExportServiceImpl implements IBatchExportService {
    private static final Logger log = LoggerFactory.getLogger(BatchExportServiceImpl.class);
    private final BatchRepository batchRepository;
    private final MatchResultRepository matchResultRepository;


    /**
     * The caller's HttpServletResponse is captured by the lambda, so its headers are set only when
     * the streaming body runs, before any bytes are written.
     */
    @Override
    public StreamingResponseBody exportToExcel(Long batchId, HttpServletResponse response) throws Exception {

        // Loaded eagerly on the calling thread; an empty list still yields a workbook with only
        // the header row.
        List<MatchResult> matchResults = matchResultRepository.findAllByBatchId(batchId);
        StreamingResponseBody streamingResponseBody = outputStream -> {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {

                // SXSSF keeps a window of 100 rows in memory and flushes older rows to temporary
                // files, which dispose() removes after writing.
                try (SXSSFWorkbook workbook = new SXSSFWorkbook(100)) {
                    String sheetName = "Details";//name of sheet

                    Sheet sheet = workbook.createSheet(sheetName);
                    Font headerFont = workbook.createFont();
                    headerFont.setBold(true);

                    headerFont.setColor(IndexedColors.WHITE.getIndex());

                    // A single style object is shared by every header cell, so the settings
                    // applied inside the loop below affect all 21 headers alike.
                    CellStyle headerColumnStyle = workbook.createCellStyle();
                    headerColumnStyle.setFont(headerFont);

                    headerColumnStyle.setFillBackgroundColor(IndexedColors.GREEN.getIndex());
                    Row headerRow = sheet.createRow(0);

                    // Twenty-one headers; their order must match the createCell indexes 0–20 used
                    // for each data row.
                    String[] columns = {"Actual First Name", "Provided First Name", "First Name Match %ge",
                            "Actual Middle Name", "Provided Middle Name", "Middle Name Match %ge",
                            "Actual Last Name", "Provided Last Name", "Last Name Match %ge",
                            "Actual ID Number", "Provided ID Number", "ID Number Match %ge",
                            "Actual Gender", "Provided Gender", "Gender Match %ge",
                            "Actual Date of Birth", "Provided Date of Birth", "Date of Birth Match %ge",
                            "matchResultScore", "batchId", "Status"};

                    // create header cells
                    for (int i = 0; i < columns.length; i++) {
                        // Set a fixed width for columns
                        sheet.setColumnWidth(i, 4608);
                        // The width of 4608 set above is in 1/256-character units, which gives
                        // each column about 18 characters.
                        Cell headerColumn = headerRow.createCell(i);
                        headerColumnStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
                        headerColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                        headerColumnStyle.setBorderBottom(BorderStyle.THIN);
                        headerColumnStyle.setBorderTop(BorderStyle.THIN);
                        headerColumnStyle.setBorderLeft(BorderStyle.THIN);
                        headerColumnStyle.setBorderRight(BorderStyle.THIN);
                        headerColumnStyle.setAlignment(HorizontalAlignment.CENTER);
                        headerColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                        headerColumnStyle.setWrapText(true);
                        headerColumnStyle.setFont(headerFont);
                        headerColumn.setCellStyle(headerColumnStyle);

                        headerColumn.setCellValue(columns[i]);
                        headerColumn.setCellStyle(headerColumnStyle);
                    }

                    CellStyle dataColumnDateFormatStyle = workbook.createCellStyle();
                    CreationHelper createHelper = workbook.getCreationHelper();

                    dataColumnDateFormatStyle.setDataFormat(createHelper.createDataFormat().getFormat("d/m/yy h:mm;@"));

                    // Row 0 holds the headers, so data rows start at index 1.
                    int rowIndex = 1;

                    for (MatchResult matchResult : matchResults) {

                        PersonalDetail personalDetail = matchResult.getPersonalDetail();

                        Row dataRow = sheet.createRow(rowIndex);
                        Cell actualFirstNameCell = dataRow.createCell(0);
                        actualFirstNameCell.setCellValue(matchResult.getFirstName());

                        Cell providedFirstNameCell = dataRow.createCell(1);
                        providedFirstNameCell.setCellValue(personalDetail.getFirstName());

                        Cell firstNameMatchPercentageCell = dataRow.createCell(2);
                        firstNameMatchPercentageCell.setCellValue(matchResult.getFirstNamesMatch());

                        Cell actualMiddleNameCell = dataRow.createCell(3);
                        actualMiddleNameCell.setCellValue(matchResult.getMiddleName());

                        Cell providedMiddleNameCell = dataRow.createCell(4);
                        // The provided middle name is the second space-separated token of the
                        // provided first name: "John Paul" gives "Paul", while "John" or a null
                        // name gives "".
                        providedMiddleNameCell.setCellValue(Objects.toString(personalDetail.getFirstName(), "").split(" ").length >= 2 ? Objects.toString(personalDetail.getFirstName(), "").split(" ")[1] : "");

                        Cell middleNameMatchPercentageCell = dataRow.createCell(5);
                        middleNameMatchPercentageCell.setCellValue(matchResult.getMiddleNameMatch());

                        Cell actualLastNameCell = dataRow.createCell(6);
                        actualLastNameCell.setCellValue(matchResult.getLastName());

                        Cell providedLastNameCell = dataRow.createCell(7);
                        providedLastNameCell.setCellValue(personalDetail.getLastName());

                        Cell lastNameMatchPercentageCell = dataRow.createCell(8);
                        lastNameMatchPercentageCell.setCellValue(matchResult.getLastNamesMatch());

                        Cell actualIdNumberCell = dataRow.createCell(9);
                        actualIdNumberCell.setCellValue(matchResult.getIdNumber());

                        Cell providedIdNumberCell = dataRow.createCell(10);
                        providedIdNumberCell.setCellValue(personalDetail.getIdNumber());

                        Cell idNumberMatchPercentageCell = dataRow.createCell(11);
                        idNumberMatchPercentageCell.setCellValue(matchResult.getIdNumbersMatch());

                        Cell actualGenderCell = dataRow.createCell(12);
                        actualGenderCell.setCellValue(matchResult.getGender());

                        Cell providedGenderCell = dataRow.createCell(13);
                        providedGenderCell.setCellValue(personalDetail.getGender());

                        Cell genderMatchPercentageCell = dataRow.createCell(14);
                        genderMatchPercentageCell.setCellValue(matchResult.getGenderMatch());

                        Cell actualDateOfBirthCell = dataRow.createCell(15);
                        actualDateOfBirthCell.setCellValue(matchResult.getDateOfBirth());

                        Cell providedDateOfBirthCell = dataRow.createCell(16);
                        // The provided date is written as text via toString, and a null date
                        // becomes an empty cell string.
                        providedDateOfBirthCell.setCellValue(Objects.toString(personalDetail.getDateOfBirth(), ""));

                        Cell dateOfBirthMatchPercentageCell = dataRow.createCell(17);
                        dateOfBirthMatchPercentageCell.setCellValue(matchResult.getDateOfBirthsMatch());

                        Cell matchResultScoreCell = dataRow.createCell(18);
                        // The score is the plain mean of the six per-field match values: for
                        // example 100, 100, 100, 100, 100 and 40 sum to 540, and 540 / 6.0 = 90.0.
                        var matchResultScoreValue = ((matchResult.getFirstNamesMatch() + matchResult.getLastNamesMatch() +
                                matchResult.getIdNumbersMatch() + matchResult.getGenderMatch() + matchResult.getDateOfBirthsMatch() + matchResult.getMiddleNameMatch()) / 6.0);
                        matchResultScoreCell.setCellValue(matchResultScoreValue);

                        Cell batchIdCell = dataRow.createCell(19);
                        // Each row repeats the batch id passed in, rather than reading it from the
                        // entity.
                        batchIdCell.setCellValue(batchId);

                        Cell statusCell = dataRow.createCell(20);
                        statusCell.setCellValue(personalDetail.getStatus());

                        rowIndex++;
                    }

                    // Write the workbook content to the buffer
                    workbook.write(out);
                    // Called after write so that the temporary files backing the flushed rows are
                    // deleted.
                    workbook.dispose();


                    // A five-character upper-case alphanumeric suffix keeps same-day exports
                    // apart, for example "Details-<yyyy-MM-dd>-X7K2Q.xlsx", using LocalDate's ISO
                    // text.
                    String randomString = RandomStringUtils.randomAlphanumeric(5).toUpperCase();

                    String filename = String.format("Details-%s-%s.xlsx", LocalDate.now(), randomString);
                    //set headers for response
                    response.setHeader("Content-Disposition", "attachment; filename=" + filename);
                    // The buffer is complete at this point, so the exact byte count can be
                    // declared before anything is streamed.
                    response.setContentLength(out.toByteArray().length);
                    // Together these three headers disable caching for HTTP/1.1 clients, HTTP/1.0
                    // clients and proxies; an Expires value of 0 is a date in the past.
                    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                    response.setHeader("Pragma", "no-cache");
                    response.setDateHeader("Expires", 0);
                    InputStream inputStream = new ByteArrayInputStream(out.toByteArray());
                    final int BUFFER_SIZE = 1024;

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;

                    // read returns -1 once the buffer is exhausted, and each pass writes only the
                    // bytes actually read.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    inputStream.close();

                }
            }
        };

        // The lambda is returned without having run; the workbook is built only when Spring
        // invokes it.
        return streamingResponseBody;
    }

    /**
     * Both repositories are supplied through constructor injection.
     */
    public BatchExportServiceImpl(final BatchRepository batchRepository, final MatchResultRepository matchResultRepository) {
        this.batchRepository = batchRepository;
        this.matchResultRepository = matchResultRepository;
    }
}
