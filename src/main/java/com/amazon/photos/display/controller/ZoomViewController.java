package com.amazon.photos.display.controller;

public class ZoomViewController extends AbstractController {
}
