/*
 * Contract for exporting one batch, chosen by its id, as an Excel download written through the
 * servlet response.
 */
package zw.co.oldmutual.eng.omariportal.services.inter;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public interface IBatchExportService {
    StreamingResponseBody exportToExcel(Long batchId, HttpServletResponse response) throws Exception;
}
