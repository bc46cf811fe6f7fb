/*
 * Append-only record log kept in one file that spans byte offsets from the start LSN's offset to
 * an end offset. The constructor opens an existing file read-only, for use with getRecords and
 * readRecord, or creates a new file for insert; reOpenForWrite and reOpenForRead switch between
 * the two modes. Each record is written with the LSNs of its predecessor, itself and its
 * successor, computed from record sizes. Unforced inserts collect in a memory buffer that reaches
 * the file on flush or on the next forced insert, which writes the record, an end marker and a
 * sync.
 */
package com.syrorio.jts.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class Log {
  private static final int READ_MODE = 0;
  private static final int WRITE_MODE = 1;

  private static final int LOG_DEF_BUFSIZE = 4096;

  private final File _logFile;
  private final LogLSN _startLSN;
  private final long _startOffset;
  /**
   * For a new file this is the start offset plus maxSize; when an existing file is opened without
   * shouldInit, it becomes the start offset plus the file's actual length.
   */
  private long _endOffset;
  private int _mode;
  private RandomAccessFile _logRAF;
  private DataOutputStream _buffer;
  private ByteArrayOutputStream _bufferOS;
  private LogLSN _prevLSN;
  private LogLSN _currLSN;
  /**
   * _currLSN is where the next record goes; _nextLSN is filled in just before a record is written
   * and then becomes the new _currLSN.
   */
  private LogLSN _nextLSN;

  public Log (File logFile, long maxSize) throws LogException {
    this(logFile, LogLSN.FIRST_LSN, maxSize, false);
  }

  public Log (File logFile, long maxSize, boolean shouldInit)
    throws LogException {
    this(logFile, LogLSN.FIRST_LSN, maxSize, shouldInit);
  }

  public Log (File logFile, LogLSN start, long maxSize, boolean shouldInit)
    throws LogException {
    _logFile = logFile;
    _startLSN = start;
    _startOffset = start.offset();
    _endOffset = _startOffset + maxSize;

    reset();

    // An existing file always opens in read mode, so a caller that wants to append must call
    // reOpenForWrite.
    if (_logFile.exists())
      openForRead(shouldInit);
    else
      openForWrite(shouldInit);
  }

  private void reset () {
    _buffer = null;
    _bufferOS = null;

    _prevLSN = LogLSN.NULL_LSN;
    _currLSN = _startLSN;
    _nextLSN = _currLSN;
  }

  private void openForWrite (boolean shouldInit) throws LogException {
    try {
      _logRAF = new RandomAccessFile(_logFile, "rw");
    } catch (IOException ioex) {
      throw new LogException("unable to open log file", LogException.UNABLE_TO_OPEN);
    }

    if (shouldInit)
      try {
        _logRAF.setLength(_endOffset);
      } catch (IOException ioex) {
        try { close(); } catch (Exception cex) {}
        try { _logFile.delete(); } catch (Exception cex) {}
        throw new LogException("unable set log file initial size", LogException.SETSIZE_ERROR);
      }

    _mode = WRITE_MODE;

    markEnd();
  }

  private void openForRead (boolean shouldInit) throws LogException {
    long reslen = 0;
    try {
      _logRAF = new RandomAccessFile(_logFile, "r");
      reslen = _logRAF.length();
    } catch (IOException ioex) {
      try { close(); } catch (Exception cex) {}
      throw new LogException("unable to open log file", LogException.UNABLE_TO_OPEN);
    }

    // Without shouldInit, the file length defines the log size; with it, the length must equal
    // _endOffset, so a 4096-byte file is rejected when _endOffset is 8192.
    if (!shouldInit)
      _endOffset = _startOffset + reslen;
    else if (reslen != _endOffset) {
      try { close(); } catch (Exception cex) {}
      throw new LogException("pre existing log file with invalid " + reslen +
        " != " + _endOffset + " length", LogException.INVALID_LENGTH);
    }

    _mode = READ_MODE;
  }

  public void close () throws LogException {
    try {
      // Buffered records are discarded here, not written, so call flush first to keep them.
      _buffer = null;
      _bufferOS = null;
      if (_logRAF != null)
        _logRAF.close();
      _logRAF = null;
    } catch (IOException ioex) {
      throw new LogException(ioex, LogException.CLOSE_ERROR);
    }
  }

  public void reOpenForWrite () throws LogException {
    close();
    reset();
    // The new handle starts at file position 0, and reset returns the LSNs to the start LSN, so
    // writing begins again at the front of the file.
    openForWrite(false);
  }

  public void reOpenForRead () throws LogException {
    close();
    reset();

    if (!_logFile.exists())
      throw new LogException("file does not exist", LogException.UNABLE_TO_OPEN);

    openForRead(false);
  }

  private void markEnd () throws LogException {
    try {
      // The marker goes in only when more than 8 bytes remain before _endOffset, so it never runs
      // past the log's end; the next record written overwrites it.
      long currPos = _logRAF.getFilePointer();

      // write an all-zero header as end-of-log marker, then return to the write position
      if (8L < (_endOffset - _currLSN.offset())) {
        _logRAF.writeInt(0);
        _logRAF.writeInt(0);
      }

      _logRAF.getFD().sync();
      _logRAF.seek(currPos);
    } catch (SyncFailedException sfex) {
      throw new LogException(sfex, LogException.SYNC_FAILED);
    } catch (IOException ioex) {
      throw new LogException(ioex, LogException.LOG_WRITE_ERROR);
    }
  }

  public void sync () throws LogException {
    markEnd();
  }

  public String getName () {
    return _logFile.getName();
  }

  public boolean delete () {
    try { close(); } catch (LogException lex) {}
    return _logFile.delete();
  }

  public boolean hasSpace (LogRecord rec) {
    // _currLSN already counts records still in the memory buffer, so their space is reserved too.
    return rec.getSize() <= (_endOffset - _currLSN.offset());
  }

  public void flush () throws LogException {
    if (_buffer != null)
      try {
        // The buffer is dropped in finally, so after a failed write its records are lost rather
        // than retried; flush does not sync.
        _logRAF.write(_bufferOS.toByteArray());
      } catch (IOException ioex) {
        throw new LogException(ioex, LogException.LOG_WRITE_ERROR);
      } finally {
        _buffer = null;
        _bufferOS = null;
      }
  }

  public void insert (LogRecord rec, boolean forceSync) throws LogException {
    if (rec.getType() <= LogRecord.TYPE_EOF)
      throw new LogException("invalid record type " + rec.getType(), LogException.INVALID_TYPE);

    if (_mode != WRITE_MODE)
      throw new LogException("log not in write mode", LogException.READ_MODE);

    if (!hasSpace(rec))
      throw new LogException("no more space in log", LogException.LOG_FULL);

    if (!forceSync) {
      writeToBuffer(rec);
    } else {
      // Buffered records must reach the file before the direct write, so that records stay in LSN
      // order on disk.
      if (_buffer != null)
        try {
          _logRAF.write(_bufferOS.toByteArray());
        } catch (IOException ioex) {
          throw new LogException(ioex, LogException.LOG_WRITE_ERROR);
        } finally {
          _buffer = null;
          _bufferOS = null;
        }

      computeNextLSN(rec);

      try {
        rec.output(_logRAF, _prevLSN, _currLSN, _nextLSN);
      } catch (IOException ioex) {
        throw new LogException(ioex, LogException.LOG_WRITE_ERROR);
      }

      advanceCurrLSN();

      sync();
    }
  }

  public Enumeration getRecords (boolean ascending) throws LogException {
    if (_mode != READ_MODE)
      throw new LogException("log not in read mode", LogException.WRITE_MODE);

    LogRecord curr = readRecord();

    // For descending order, every record is read once to find the last one, and the enumerator
    // then walks back from it using the prev LSNs.
    if (!ascending) {
      LogRecord last = curr;
      while (curr != null) {
        last = curr;
        curr = readRecord();
      }
      curr = last;
    }

    // The enumerator shares _logRAF and its file position, so calling readRecord while the
    // enumerator is in use moves its reading point.
    return new LogEnumerator(curr, ascending, _logRAF);
  }

  private void computeNextLSN (LogRecord rec) {
    // Records stay in the current extent; a current offset of 100 and a record size of 40 give a
    // next LSN at offset 140.
    _nextLSN = new LogLSN(_currLSN.extent(), _currLSN.offset() + rec.getSize());
  }

  private void advanceCurrLSN () {
    _prevLSN = _currLSN;
    _currLSN = _nextLSN;
    _nextLSN = LogLSN.NULL_LSN;
  }

  private void writeToBuffer (LogRecord rec) throws LogException {
    if (_buffer == null) {
      _bufferOS = new ByteArrayOutputStream();
      _buffer = new DataOutputStream(_bufferOS);
    }

    computeNextLSN(rec);

    try {
      rec.output(_buffer, _prevLSN, _currLSN, _nextLSN);
    } catch (IOException ioex) {
      throw new LogException(ioex, LogException.LOG_WRITE_ERROR);
    }

    advanceCurrLSN();
  }

  public LogRecord readRecord () throws LogException {
    // Once the end record has been read, _currLSN is null, and every later call returns null
    // without touching the file.
    if (_currLSN.isNull())
      return null;

    try {
      LogRecord rec = new LogRecord(LogRecord.TYPE_UNKNOWN);
      rec.input(_logRAF);

      if (rec.getType() == LogRecord.TYPE_EOF) {
        _currLSN = LogLSN.NULL_LSN;
        _nextLSN = LogLSN.NULL_LSN;
        rec = null;
      }

      return rec;
    } catch (IOException ioex) {
      throw new LogException(ioex, LogException.LOG_READ_ERROR);
    }
  }

  static class LogEnumerator implements LogEnumeration {
    LogRecord _currRecord;
    boolean _ascending;
    RandomAccessFile _logRAF;

    LogEnumerator (LogRecord curr, boolean ascending, RandomAccessFile logFile) {
      _currRecord = curr;
      _ascending = ascending;
      _logRAF = logFile;
    }

    public boolean hasMoreElements () {
      return _currRecord != null;
    }

    public Object nextElement () {
      if ((_currRecord == null) ||
          (_currRecord.getType() == LogRecord.TYPE_EOF))
        throw new NoSuchElementException();
      else {
        // After taking the current record, it reads ahead. Ascending order reads at the file
        // position left by the last read, and descending order seeks to the previous LSN's offset.
        // A null link, an end record, or any seek or read error ends the enumeration.
        LogRecord rec = _currRecord;

        if (_ascending) {
          if (_currRecord.getNextLSN().isNull())
            _currRecord = null;
        } else {
          if (_currRecord.getPrevLSN().isNull())
            _currRecord = null;
          else {
            try {
              _logRAF.seek(_currRecord.getPrevLSN().offset());
            } catch (Exception ex) {
              _currRecord = null;
            }
          }
        }

        if (_currRecord != null) {
          try {
            _currRecord = new LogRecord(LogRecord.TYPE_UNKNOWN);
            _currRecord.input(_logRAF);
            if (_currRecord.getType() == LogRecord.TYPE_EOF)
              _currRecord = null;
          } catch (Exception ex) {
            _currRecord = null;
          }
        }

        return rec;
      }
    }
  }
}
