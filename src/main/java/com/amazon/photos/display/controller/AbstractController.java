package com.amazon.photos.display.controller;

public abstract class AbstractController {
}
