/*
 * Turns an uploaded .xlsx workbook into PersonalDetail rows and saves them under a new batch. Each
 * save overload opens the upload's stream and calls excelToPersonalData. That method first
 * persists a PENDING Batch, then reads the sheet named SHEET row by row and maps cells by column
 * position onto PersonalDetail objects linked to that batch. saveAll then stores the list. The
 * overload that takes a business-unit code also puts that unit on the batch and on each record,
 * while the other passes null. hasExcelFormat is a separate check on the declared content type.
 */
package zw.co.oldmutual.eng.omariportal.services.impl;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import zw.co.oldmutual.eng.omariportal.models.Batch;
import zw.co.oldmutual.eng.omariportal.models.BusinessUnit;
import zw.co.oldmutual.eng.omariportal.models.PersonalDetail;
import zw.co.oldmutual.eng.omariportal.models.enums.Status;
import zw.co.oldmutual.eng.omariportal.repos.BatchRepository;
import zw.co.oldmutual.eng.omariportal.repos.PersonalDetailsRepository;
import zw.co.oldmutual.eng.omariportal.services.inter.IUploadExcelDataService;
import zw.co.oldmutual.eng.omariportal.xarani_api.repos.BusinessUnitRepository;

@Service
public class UploadExcelDataServiceImpl implements IUploadExcelDataService {
    private static final Logger log = LoggerFactory.getLogger(UploadExcelDataServiceImpl.class);
     /**
      * MIME type of .xlsx workbooks; hasExcelFormat requires an exact match.
      */
     public static String TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
     static String[] HEADERS = { "NationalId", "FirstName", "Surname", "DateOfBirth"};
     /**
      * Only the sheet with exactly this name is read; other sheets are ignored.
      */
     static String SHEET = "Sheet1";

    private final PersonalDetailsRepository personalDetailsRepository;
    private final BatchRepository batchRepository;
    private final BusinessUnitRepository businessUnitRepository;

    @Override
    public boolean hasExcelFormat(MultipartFile file) {
        log.info("Checking file content type: {}", file.getContentType());
        return TYPE.equals(file.getContentType());
    }

    @Override
    public void save(MultipartFile file) {
        try {
            log.debug("Processing file: {}", file.getOriginalFilename());
            List<PersonalDetail> personalDetails = excelToPersonalData(file.getInputStream(), null);
            log.debug("Saving personal details: {}", personalDetails);
            personalDetailsRepository.saveAll(personalDetails);
        } catch (IOException e) {
            throw new RuntimeException("fail to store excel data: " + e.getMessage());
        }
    }
    @Override
    public void save(MultipartFile file, String buCode) {
        try {
            // The unit is resolved before the stream is opened, so an unknown code fails before
            // any batch is created.
            BusinessUnit businessUnit = businessUnitRepository.findByCode(buCode).orElseThrow(() -> new RuntimeException("Business Unit not found"));
            List<PersonalDetail> personalDetails = excelToPersonalData(file.getInputStream(),businessUnit);
            // excelToPersonalData only put the unit on the batch, so it is also set on each record
            // here.
            personalDetails.forEach(personalDetail -> personalDetail.setBusinessUnit(businessUnit));
            personalDetailsRepository.saveAll(personalDetails);
        } catch (IOException e) {
            throw new RuntimeException("fail to store excel data: " + e.getMessage());
        }
    }

    /**
     * Name and description are both "Batch " followed by the current local timestamp. The saved
     * entity is returned so that the records point at the persisted batch.
     */
    private Batch createBatch(BusinessUnit businessUnit) {
        Batch batch = new Batch();
        batch.setBatchName("Batch " + LocalDateTime.now().toString());
        batch.setBatchDescription("Batch " + LocalDateTime.now().toString());
        batch.setBatchStatus(String.valueOf(Status.PENDING));
        batch.setBusinessUnit(businessUnit);
        return batchRepository.save(batch);
    }

    /**
     * Saves the batch before opening the workbook, so a batch row is stored even when the sheet
     * holds only a header or parsing fails later. Every row after the first yields one record.
     * Cells are matched by column index, not header text: 0 is the ID, 1 the first name, 2 the
     * surname, 3 the date of birth and 4 the gender, and further columns are ignored. Cells
     * missing from a row are never visited, so those fields stay null.
     */
    private List<PersonalDetail> excelToPersonalData(InputStream is, BusinessUnit businessUnit) {
        Batch currentBatch = createBatch(businessUnit);
        try {
            Workbook workbook = new XSSFWorkbook(is);

            // getSheet returns null when no sheet has this name, so the iterator call below fails
            // for a workbook without it.
            Sheet sheet = workbook.getSheet(SHEET);
            Iterator<Row> rows = sheet.iterator();
            List<PersonalDetail> personalDetails = new ArrayList<>();
            DataFormatter dataFormatter = new DataFormatter();
            int rowNumber = 0;
            while (rows.hasNext()) {
                Row currentRow = rows.next();
                log.info("Processing row: {}", rowNumber);
                // skip header
                if (rowNumber == 0) {
                    rowNumber++;
                    continue;
                }
                Iterator<Cell> cellsInRow = currentRow.iterator();
                PersonalDetail personalDetail = new PersonalDetail();
                while (cellsInRow.hasNext()) {
                    Cell currentCell = cellsInRow.next();
                    log.info("Current cell: {}", currentCell);
                    switch (currentCell.getColumnIndex()) {
                        case 0:
                            // DataFormatter returns the cell's displayed text, so IDs stored as
                            // numbers or as text both become strings before cleanup.
                            personalDetail.setIdNumber(formatIdNumber(dataFormatter.formatCellValue(currentCell)));
                            break;
                        case 1:
                            // getStringCellValue throws for a numeric cell, so both name columns
                            // must hold text cells.
                            personalDetail.setFirstName(currentCell.getStringCellValue());
                            break;
                        case 2:
                            personalDetail.setLastName(currentCell.getStringCellValue());
                            break;
                        case 3:
                            // A numeric cell is read as an Excel date. Any other cell must hold
                            // text in dd/MM/yyyy: "05/03/1990" gives 1990-03-05T00:00, and other
                            // text makes the parse throw, which is not caught here.
                            personalDetail.setDateOfBirth(currentCell.getCellType() == CellType.NUMERIC ? currentCell.getLocalDateTimeCellValue() : formatToDateTime(currentCell.getStringCellValue()));
                            break;
                        case 4:
                            personalDetail.setGender(currentCell.getStringCellValue());
                            break;
                        default:
                            break;
                    }
                }
                log.info("Saving personal detail: {}", personalDetail);
                // Every record from this upload shares the single batch created at the start.
                personalDetail.setBatch(currentBatch);
                personalDetails.add(personalDetail);
            }

            workbook.close();

            return personalDetails;
        } catch (IOException e) {
            // Only IOException is wrapped here; cell-type and date-parse exceptions pass through
            // unchanged.
            throw new RuntimeException("fail to parse Excel file: " + e.getMessage());
        }
    }

    /**
     * Returns midnight of the parsed day. dd and MM each take exactly two digits, so "5/3/1990"
     * fails while "05/03/1990" parses.
     */
    private static LocalDateTime formatToDateTime(String date) {
        DateTimeFormatter formatter= DateTimeFormatter.ofPattern("dd/MM/yyyy");
        LocalDate localDate = LocalDate.parse(date, formatter);
        return localDate.atStartOfDay();
    }

    /**
     * Removes all whitespace and then every dash, so "12 345-67" becomes "1234567".
     */
    private String formatIdNumber(String idNumber) {
        return idNumber.replaceAll("\\s+","").replaceAll("-","");
    }

    public UploadExcelDataServiceImpl(final PersonalDetailsRepository personalDetailsRepository,
            final BatchRepository batchRepository, final BusinessUnitRepository businessUnitRepository) {
        this.personalDetailsRepository = personalDetailsRepository;
        this.batchRepository = batchRepository;
        this.businessUnitRepository = businessUnitRepository;
    }

}
