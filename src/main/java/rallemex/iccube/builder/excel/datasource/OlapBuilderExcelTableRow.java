/*
 * Presents one spreadsheet row as table data. A column is found through the shared name-to-index
 * mapping, and the cell is then turned into a Java value by its Excel type. Formula cells are
 * worked out with the workbook's formula evaluator, and streaming cells are refused. The
 * row-number column is answered from the row's own index, not from a cell.
 */
package rallemex.iccube.builder.excel.datasource;

import com.github.pjfanning.xlsx.impl.StreamingCell;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.excel.errors.OlapExcelBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.OlapBuilderAbstractTableRow;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

final class OlapBuilderExcelTableRow extends OlapBuilderAbstractTableRow {
    private final OlapBuilderExcelDataTable table;
    private final Map<String, Integer> columnMapping;
    private final Row excelRow;
    /**
     * Copied from the table once, when the row is made.
     */
    private final boolean trimStrings;

    public OlapBuilderExcelTableRow(OlapBuilderExcelDataTable table, Map<String, Integer> columnMapping, Row excelRow) {
        this.table = table;
        trimStrings = table.getTrimStrings();

        this.columnMapping = columnMapping;
        this.excelRow = excelRow;
    }

    public Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
        final String columnName = columnDef.getName();
        
        if(OlapBuilderExcelDataTable.COL_ROWNUM_NAME.equals(columnName)) {
            // The 0-based row index plus one, so row index 4 gives 5.
            return excelRow.getRowNum() + 1;
        }

        final Integer cellPos = columnMapping.get(columnName);
        // A column with no mapped header cell has no value in this row.
        if (cellPos == null) {
            return null;
        }
        // No missing-cell policy is given here, so a missing cell comes back as null and is
        // handled just below.
        Cell cell = excelRow.getCell(cellPos);
        if(cell == null) {
            return null;
        }

        // formulas are not supported by the SAX reader of SJXSSF
        // run the evaluator here
        if (cell.getCellType() == CellType.FORMULA) {
            return evaluateAsFormula(cell, cellPos, columnDef);
        }

        // Formulas have been handled above, so only plain cell types reach this switch.
        OlapBuilderExcelType cellType = OlapBuilderExcelDataTable.getCellType(cell);
        switch (cellType) {
            case EXCEL_NUMERIC:
                return cell.getNumericCellValue();
            case EXCEL_DATE:
                final java.util.Date javaDate = cell.getDateCellValue();
                // Turned into a Joda LocalDateTime through epoch milliseconds.
                return new LocalDateTime(javaDate.getTime());
            case EXCEL_STRING:
                final String value = cell.getStringCellValue();
                // Text is trimmed only when the table's trimStrings option is set.
                return trimStrings && (value != null) ? value.trim() : value;
            case EXCEL_BOOLEAN:
                return cell.getBooleanCellValue();
            case EXCEL_BLANK:
                return null;
            default:
                // Error and undefined cells fail with the 1-based row number and the 0-based cell
                // index.
                throw new OlapBuilderErrorException(OlapExcelBuilderErrorCode.EXCEL_UNSUPPORTED_CELL_TYPE,
                        cellType, excelRow.getRowNum() + 1, cellPos);
        }
    }

    @Nullable
    private Object evaluateAsFormula(Cell cell, int cellPos, IOlapBuilderDataColumnDef columnDef) {
        // Cells read by the streaming reader cannot be evaluated, so this fails and names the
        // datasource option to switch off.
        if(cell instanceof StreamingCell) {
            throw new OlapBuilderErrorException(OlapExcelBuilderErrorCode.EXCEL_FORMULA_EVALUATION_EXCEPTION,
                    table.getSheetName(), cell.getRowIndex() + 1, columnDef.getName(), "The stream reader does not support formulas in " +
                        "cells, you can switch off the option in the datasource");
        }

        String errorMessage;
        try {
            final Workbook workbook = cell.getSheet().getWorkbook();
            // A new evaluator is made for each formula cell that is read.
            final FormulaEvaluator formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
            CellValue cellValue = formulaEvaluator.evaluate(cell);
            final CellType cellType = cellValue.getCellType();
            switch (cellType) {
                case NUMERIC:
                    // For a date-formatted result, the serial number is read from the cell itself
                    // and turned into a date through DateUtil.getJavaDate.
                    if(OlapBuilderExcelDataTable.isDateCell(cell)) {
                        // the evaluator loses the actual date 
                        // we need to get it from the original cell instead
                        final java.util.Date javaDate = DateUtil.getJavaDate(cell.getNumericCellValue());
                        return new LocalDateTime(javaDate.getTime());
                    }
                    else {
                        return cellValue.getNumberValue();
                    }
                case BOOLEAN:
                    return cellValue.getBooleanValue();
                case STRING:
                    return cellValue.getStringValue();
                case BLANK:
                    return null;
            }
            // Reached for result types not handled above, such as an error result; the message
            // records the type and the formatted value.
            errorMessage = "Unable to evaluate type [" + cellType.name() + "] -> [" + cellValue.formatAsString() + "]";
        }
        catch (RuntimeException ex) {
            // Evaluation failures keep their message, and both paths end in the same exception
            // with the sheet, 1-based row and column name.
            errorMessage = ex.getLocalizedMessage();
        }
        
        throw new OlapBuilderErrorException(OlapExcelBuilderErrorCode.EXCEL_FORMULA_EVALUATION_EXCEPTION,
                table.getSheetName(), cell.getRowIndex() + 1, columnDef.getName(), errorMessage);
    }

    /**
     * Checks only mapped columns, so a row whose values sit only in unselected columns counts as
     * empty. A null row is also empty.
     */
    public boolean isEmpty() {
        if(excelRow == null) {
            return true;
        }
        for (Integer cellPos : columnMapping.values()) {
            Cell cell = excelRow.getCell(cellPos);
            if(cell != null && cell.getCellType() != CellType.BLANK) {
                return false;
            }
        }
        return true;
    }

}
