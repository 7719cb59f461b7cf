/*
 * Exposes batch endpoints under /api/v1 that any origin may call: uploading an Excel file,
 * verifying a batch by id and streaming a batch back as Excel. Each handler only checks or routes
 * its input and then delegates the work to one of four injected services.
 */
package zw.co.oldmutual.eng.omariportal.controllers;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

import zw.co.oldmutual.eng.omariportal.services.impl.DirectVerificationService;
import zw.co.oldmutual.eng.omariportal.services.impl.XaraniVerificationService;
import zw.co.oldmutual.eng.omariportal.services.inter.IBatchExportService;
import zw.co.oldmutual.eng.omariportal.services.inter.IUploadExcelDataService;
import zw.co.oldmutual.eng.omariportal.xarani_api.dtos.responses.VerifyResponse;

@RestController
@RequestMapping("/api/v1")
@RequiredArgsConstructor
@CrossOrigin(origins = "*")
public class BatchController {
    private final XaraniVerificationService xaraniVerificationService;
    private final DirectVerificationService directVerificationService;
    private final IBatchExportService batchExportService;
    private final IUploadExcelDataService uploadExcelDataService;

    @PostMapping("/upload")
    public ResponseEntity<String> upload(@RequestParam("file") MultipartFile file, @RequestParam(required = false) String buCode) {
        // The format check runs before anything is saved, so a non-Excel upload gets a 400
        // response with a message and stores nothing.
        if (!uploadExcelDataService.hasExcelFormat(file)) {
            return ResponseEntity.badRequest().body("Please upload an excel file!");
        }
        // buCode is optional: without it the single-argument save overload is used, otherwise the
        // overload that also takes the code.
        if (buCode == null) {
            uploadExcelDataService.save(file);
        } else {
            uploadExcelDataService.save(file, buCode);
        }
        return ResponseEntity.ok("Uploaded the file successfully: " + file.getOriginalFilename());
    }

    @GetMapping("/verify/{batchId}/{buCode}")
    public List<VerifyResponse> verify(@PathVariable Long batchId, @PathVariable String buCode) {
        // The business unit code picks the verifier: "OMDS" in any letter case, such as "omds",
        // goes to the Xarani service, and any other code, such as "ABC", goes to the direct
        // service. Calling equalsIgnoreCase on the literal keeps a null code from throwing.
        return "OMDS".equalsIgnoreCase(buCode)
                ? xaraniVerificationService.verifyBatch(batchId)
                : directVerificationService.verifyBatch(batchId);
    }

    @GetMapping("/export/{batchId}")
    public StreamingResponseBody export(@PathVariable Long batchId, HttpServletResponse httpServletResponse) throws Exception {
        return batchExportService.exportToExcel(batchId, httpServletResponse);
    }
}
