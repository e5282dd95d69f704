package com.calvodex.sdpod.v3api.entity;

/**
 * A file held as a field's value; the implementation's getFileObject gives it.
 */
public class FileObject
{
}
