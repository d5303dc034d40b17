/*
 * Stand-in for lib2pdf.so, the native half of the PDF renderer (MuPDF) that the app fetches from its
 * server (act=pdf) and PDFActivity loads with System.load before it opens a PDF. The renderer's work
 * is done in Java by the MuPDFCore stand-in (stubs/com/artifex/mupdf, over PDFBox), so this library
 * has nothing to do: it only has to exist and load. The build makes it with the machine's gcc as
 * target/lib2pdf/lib2pdf.so, which the server stand-in serves zipped.
 */
