/* 评优评先：各页面共用的小脚本 */
var PERSONAL = '8a8b455b964a41f2bbf18a4896cbd83e';

function api(path, params) {
    return fetch(path, {method: 'POST', body: new URLSearchParams(params || {})})
        .then(function (r) { return r.json(); })
        .then(function (res) {
            if (res.code !== 0) { alert(res.msg); throw new Error(res.msg); }
            return res.data;
        });
}

function values(form) {
    var o = {};
    new FormData(form).forEach(function (v, k) { if (v !== '') o[k] = v; });
    return o;
}

function fill(form, data) {
    form.reset();
    Object.keys(data || {}).forEach(function (k) {
        if (form.elements[k] && data[k] != null) form.elements[k].value = data[k];
    });
}

function esc(s) {
    return String(s == null ? '' : s).replace(/[&<>"]/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}

function options(select, list, value, label, blank) {
    select.innerHTML = (blank != null ? '<option value="">' + blank + '</option>' : '') + list.map(function (o) {
        return '<option value="' + esc(o[value]) + '">' + esc(o[label]) + '</option>';
    }).join('');
}

/* columns: [[字段, 标题]]；buttons: [[文字, function(row)]] */
function table(el, rows, columns, buttons) {
    el.innerHTML = '<tr><th><input type="checkbox" onclick="checkAll(this)"></th>' + columns.map(function (c) { return '<th>' + c[1] + '</th>'; }).join('') + '<th></th></tr>' +
        rows.map(function (row, i) {
            return '<tr><td><input type="checkbox" name="row" value="' + esc(row.id) + '"></td>' + columns.map(function (c) {
                return '<td' + (c[0] === 'stateName' ? ' style="color:' + esc(row.stateColor) + '"' : '') + '>' + esc(row[c[0]]) + '</td>';
            }).join('') + '<td>' + (buttons || []).map(function (b, j) {
                return '<button type="button" data-row="' + i + '" data-button="' + j + '">' + b[0] + '</button>';
            }).join(' ') + '</td></tr>';
        }).join('');
    el.onclick = function (e) {
        var b = e.target.dataset;
        if (b.button) buttons[b.button][1](rows[b.row]);
    };
}

function checkAll(box) {
    document.querySelectorAll('input[name=row]').forEach(function (c) { c.checked = box.checked; });
}

function checked() {
    return Array.prototype.map.call(document.querySelectorAll('input[name=row]:checked'), function (c) { return c.value; });
}

function download(path, params) {
    location.href = path + '?' + new URLSearchParams(params);
}
