/*
 * Contract for checking whether an uploaded multipart file is in Excel format and saving it,
 * optionally with a buCode.
 */
package zw.co.oldmutual.eng.omariportal.services.inter;

import org.springframework.web.multipart.MultipartFile;

public interface IUploadExcelDataService {
    boolean hasExcelFormat(MultipartFile file);
    void save(MultipartFile file);
    void save(MultipartFile file, String buCode);
}
